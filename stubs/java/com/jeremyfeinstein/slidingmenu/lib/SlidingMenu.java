// Stand-in for the SlidingMenu library: holds a menu view beside the activity's content and slides the content aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private int mode = LEFT;
    /**
     * The fade settings are only stored and no fade is drawn, while the library dims the menu as
     * it opens.
     */
    private float fadeDegree;
    private boolean fadeEnabled;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private boolean menuShowing;
    private boolean dragging;
    private float downX, downY;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        place();
    }

    /** Moves the activity's content views into this menu's content pane and puts this in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the content is always taken from android.R.id.content, as with
        // SLIDING_CONTENT; the library's SLIDING_WINDOW would wrap the whole decor view instead.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child, child.getLayoutParams());
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setMode(int mode) {
        // The mode is stored only, so the menu always lies on the left, while the library can also
        // place it on the right or on both sides.
        this.mode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /** The width of content that stays in view beside an open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
        place();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    /** TOUCHMODE_FULLSCREEN lets a swipe to the right anywhere on the content open the menu; TOUCHMODE_NONE does not. */
    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        place();
    }

    public void showContent() {
        menuShowing = false;
        place();
    }

    public void toggle() {
        if (menuShowing) showContent();
        else showMenu();
    }

    private void place() {
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        // The content jumps in one step, where the library scrolls it with an animation.
        above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadow != null && shadowWidth > 0) {
            int left = (int) above.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    /** Follows one gesture; true once it is a horizontal swipe that opens or closes the menu, or a tap on the content beside an open menu. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = menuShowing && downX >= above.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = menuShowing ? dx < 0 : dx > 0 && touchModeAbove == TOUCHMODE_FULLSCREEN;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The menu switches only when the finger lifts, while the library moves the
                // content along with the finger during the drag.
                if (dragging) toggle();
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }
}
