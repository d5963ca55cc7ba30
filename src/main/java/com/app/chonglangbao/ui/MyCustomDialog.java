/*
 * Wraps an Android Dialog built from one of three layouts, and each constructor sets up a
 * different variant: text input, plain message, message with a small note and checkbox, or a
 * switch-driven prompt. Most variants route both buttons through the shared clickListener, which
 * reports the choice and any trimmed input through OnCustomDialogListener and then dismisses. The
 * switch variant instead reports through OnSeniorCustomDialogListener with its own button
 * listeners. View fields are set only by the constructors that look them up, so content setters
 * such as setTextContentSize or setTextColorFromLocation need a constructor that assigned
 * tvContent. show and dismissDialog catch and print any exception rather than pass it on.
 */
package com.app.chonglangbao.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.materialanimatedswitch.MaterialAnimatedSwitch;

public class MyCustomDialog {



    /**
     * Created by every constructor, either directly or through this(...).
     */
    private Dialog dialog;
    /**
     * Read only by the shared clickListener; the switch variant leaves it null and uses
     * mSeniorCustomDialogListener instead.
     */
    private OnCustomDialogListener customDialogListener;

    private String title;

    private TextView tvCancel, tvOK, tvTitle;

    /**
     * Looked up by every constructor except the switch variant; its visibility decides whether OK
     * passes typed text or null.
     */
    EditText etName;


    /**
     * 初始化提示框
     *
     * @param context 上下文
     * @param title   标题
     */
    public MyCustomDialog(Context context, String title, OnCustomDialogListener customDialogListener) {
        // No setCancelable call here, so the Dialog default applies and a cancel dismisses it
        // without calling customDialogListener.
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_dialog);
        this.title = title;
        this.customDialogListener = customDialogListener;
        // Input variant: fl_edit keeps the visibility the layout gives it and tvContent is not
        // looked up, unlike the message variants, which hide fl_edit.
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        // clickListener is an instance field initializer, which Java runs before any constructor
        // body, so it is already non-null here.
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
    }

    public MyCustomDialog(Context context, String title, OnCustomDialogListener customDialogListener, String hint) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_dialog);
        this.title = title;
        this.customDialogListener = customDialogListener;
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        // The hint shows only while the field is empty.
        etName.setHint(hint);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
    }

    public boolean isShowing() {
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    private FrameLayout fl;
    private TextView tvContent;
    private TextView tv_small;
    private CheckBox add_black;
    private Context mContext;

    public MyCustomDialog(boolean noCancel, Context context, String title, String info, OnCustomDialogListener customDialogListener) {
        mContext = context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_dialog);
        // Cancelable is false whatever noCancel is; noCancel only adds the back-key and
        // outside-touch handling below.
        dialog.setCancelable(false);
        this.title = title;
        this.customDialogListener = customDialogListener;
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        fl = (FrameLayout) dialog.findViewById(R.id.fl_edit);
        fl.setVisibility(View.GONE);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
        tvContent.setVisibility(View.VISIBLE);
        // TextView.setTextSize(float) uses sp units, so this is 20sp.
        tvContent.setTextSize(20);
        tvContent.setText(info);
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        // These labels overwrite whatever button text the layout defines.
        tvOK.setText("确认");
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvCancel.setText("取消");
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
        if (noCancel) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  //监听返回事件
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    // Consumes every back-key event, both down and up, so only a button press
                    // closes the dialog.
                    if (i == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    private MaterialAnimatedSwitch materialSwitch;
    private TextView seniorTvSwitch;
    private OnSeniorCustomDialogListener mSeniorCustomDialogListener;

    public MyCustomDialog(Context context, String title, String info, OnSeniorCustomDialogListener mSeniorCustomDialogListener) {
        mContext = context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_senior_dialog);
        dialog.setCancelable(false);
        this.title = title;
        this.mSeniorCustomDialogListener = mSeniorCustomDialogListener;
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setTextSize(20);
        tvContent.setText(info);
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvOK.setText("前往认证");
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvCancel.setText("取消认证");
        materialSwitch = (MaterialAnimatedSwitch) dialog.findViewById(R.id.switch_main_card);
        // Toggles the switch only after its first layout pass; the listener removes itself first,
        // so the toggle happens once per dialog and not on every relayout.
        materialSwitch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                materialSwitch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                materialSwitch.toggle();
            }
        });
        seniorTvSwitch = (TextView) dialog.findViewById(R.id.tv_switch_text);
        materialSwitch.setOnCheckedChangeListener(new MaterialAnimatedSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The callback runs before the label text is updated; the anonymous classes
                // capture the constructor parameter, which shadows the field of the same name.
                mSeniorCustomDialogListener.materialAnimatedSwitchCallback(isChecked);
                if (isChecked) {
                    seniorTvSwitch.setText("默认激活流量卡");
                } else {
                    seniorTvSwitch.setText("您确定暂不激活卡吗？");
                }
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch variant skips clickListener: OK reports true and cancel reports
                // false, and each then dismisses.
                mSeniorCustomDialogListener.clickBack(true);
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeniorCustomDialogListener.clickBack(false);
                dialog.dismiss();
            }
        });

    }


    public MyCustomDialog(boolean noCancel, Context context, String title, Spanned info, OnCustomDialogListener customDialogListener) {
        mContext = context;
        dialog = new Dialog(context, R.style.dialog);
        // Same as the String variant except for the wrap-height layout; a Spanned info keeps its
        // styling spans.
        dialog.setContentView(R.layout.layout_dialog_wrapheight);
        dialog.setCancelable(false);
        this.title = title;
        this.customDialogListener = customDialogListener;
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        fl = (FrameLayout) dialog.findViewById(R.id.fl_edit);
        fl.setVisibility(View.GONE);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setTextSize(20);
        tvContent.setText(info);
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvOK.setText("确认");
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvCancel.setText("取消");
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
        if (noCancel) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  //监听返回事件
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
        }
    }


    public MyCustomDialog(Context context, String title, String info, OnCustomDialogListener customDialogListener) {
        // Passes noCancel as false, so no key listener is installed, but the target constructor
        // still makes the dialog non-cancelable.
        this(false, context, title, info, customDialogListener);
    }

    public MyCustomDialog(Context context, String title, Spanned info, OnCustomDialogListener customDialogListener) {
        this(false, context, title, info, customDialogListener);
    }


    /**
     * @param context           上下文
     * @param isVisitBtn        位置保留，用于重载
     * @param title             标题
     * @param info              内容
     * @param customDialogListener 回调事件类
     */
    public MyCustomDialog(Context context, boolean isVisitBtn, String title, String info, OnCustomDialogListener customDialogListener) {
        this(context, title, info, customDialogListener);
        // Runs after delegation, so all views already exist: cancel and its divider are hidden,
        // and OK takes a single-button background.
        tvCancel.setVisibility(View.GONE);//加载只点击ok就能消失的dialog
        dialog.findViewById(R.id.line).setVisibility(View.GONE);
        tvOK.setBackgroundResource(R.drawable.bg_dialog_just_ok_sel);
    }


    /**
     * 初始化提示框
     *
     * @param context 上下文
     * @param title   标题
     * @param info    内容
     */
    public MyCustomDialog(Context context, String title, String info, String smallInfo, OnCustomDialogListener customDialogListener) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_dialog);
        // Cancelable, so back or cancel dismisses the dialog without calling customDialogListener,
        // because no cancel listener is set.
        dialog.setCancelable(true);
        this.title = title;
        this.customDialogListener = customDialogListener;
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        fl = (FrameLayout) dialog.findViewById(R.id.fl_edit);
        fl.setVisibility(View.GONE);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setText(info);
        tv_small = (TextView) dialog.findViewById(R.id.tv_small_content);
        tv_small.setVisibility(View.VISIBLE);
        tv_small.setText(smallInfo);

        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
    }
    public MyCustomDialog(Context context,boolean showCheckbox, String title, String info, String smallInfo, OnCustomDialogListener customDialogListener) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_dialog);
        dialog.setCancelable(true);
        this.title = title;
        this.customDialogListener = customDialogListener;
        etName = (EditText) dialog.findViewById(R.id.dialog_et);
        fl = (FrameLayout) dialog.findViewById(R.id.fl_edit);
        fl.setVisibility(View.GONE);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        tvContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
        tvContent.setVisibility(View.VISIBLE);
        tvContent.setText(info);
        tv_small = (TextView) dialog.findViewById(R.id.tv_small_content);
        tv_small.setVisibility(View.VISIBLE);
        tv_small.setText(smallInfo);

        add_black = (CheckBox) dialog.findViewById(R.id.add_black);
        add_black.setVisibility(View.VISIBLE);
        View middle = dialog.findViewById(R.id.middle);
        middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox's selected state, which is separate from its checked state.
                add_black.setSelected(!add_black.isSelected());
            }
        });
        tvTitle.setText(title);
        tvOK = (TextView) dialog.findViewById(R.id.tv_ok);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvOK.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);
    }



    public void setButtonText(String ok, String cancel) {
        tvOK.setText(ok);
        tvCancel.setText(cancel);
    }


    public void setTextContentSize(int textSize) {
        // Changes the size only while the content view is visible; a hidden content view keeps its
        // old size.
        if (tvContent.getVisibility() == View.VISIBLE) {
            tvContent.setTextSize(textSize);
        }
    }


    public void setContextGravity(int gravity) {
        // Vertical centering is always added; for example, Gravity.LEFT becomes
        // LEFT|CENTER_VERTICAL.
        tvContent.setGravity(gravity | Gravity.CENTER_VERTICAL);
    }

    public void setContextGravity2Me(int gravity){
        // Applies the gravity exactly as given, with no vertical centering added.
        tvContent.setGravity(gravity);
    }

    /**
     * 该方法可用用于高亮显示部分文字
     *
     * @param fromSet
     * @param offSet
     * @param color
     */
    public void setTextColorFromLocation(int fromSet, int offSet, int color) {
        // Wraps the current text, keeping any existing spans; for "abcdef" with (1, 3) the letters
        // "bc" turn the given color, and positions outside the text length make setSpan throw.
        SpannableString sp = new SpannableString(tvContent.getText());
        // With INCLUSIVE_INCLUSIVE, text inserted at either boundary also takes the color.
        sp.setSpan(new ForegroundColorSpan(color), fromSet, offSet, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvContent.setText(sp);
    }

    public void setTextContext(String textContext) {
        // Replaces the content, so colors added earlier by setTextColorFromLocation are lost.
        tvContent.setText(textContext);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on other ids call no callback, but they still reach the dismiss below.
            switch (v.getId()) {
                case R.id.tv_cancel:
                    customDialogListener.back(false,null);
                    break;
                case R.id.tv_ok:
                    String name=null;
                    // Checks the EditText's own visibility flag, not fl_edit's, so in variants
                    // that hide only fl_edit the OK callback can still get a trimmed, possibly
                    // empty string if the layout leaves dialog_et visible.
                    if(etName.getVisibility()==View.VISIBLE){
                        name=etName.getText().toString().trim();
                    }
                    customDialogListener.back(true,name);
                    break;
                default:
                    break;
            }
            // Dismisses after the callback returns, for every click.
            dialog.dismiss();
        }
    };

    public interface OnSeniorCustomDialogListener {
        /**
         * Receives true from the OK button and false from cancel.
         */
        void clickBack(boolean confirm);

        /**
         * Receives the switch's new checked state each time it changes.
         */
        void materialAnimatedSwitchCallback(boolean isSelected);
    }

    /**
     * 自定义对话框的回调事件类
     */
    public interface OnCustomDialogListener {
        /**
         * text is the trimmed input on OK when the edit field is visible, and otherwise null.
         */
        void back(boolean confirm,String text);
    }

    public void show() {
        try {
            // Dismissing first means calling show on an already showing dialog shows it again.
            dialog.dismiss();
            dialog.show();
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the caller gets no signal that the dialog
            // did not appear.
            e.printStackTrace();
        }
    }


    public void dismissDialog() {
        try {
            // Same catch-and-print handling as show.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
