/*
 * Base activity for screens that have a HeaderPanel. Overriding setContentView wires the header's
 * left and right views to click hooks that subclasses can override. By default left closes the
 * screen and right does nothing. It also reports resume and pause to Tencent StatService, may
 * start BackgroundService after the user leaves, and builds the loading dialog. Subclasses must
 * call setContentView(int) before touching mHeaderPanel.
 */
package com.app.chonglangbao.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.WindowManager;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.app.chonglangbao.BackgroundService;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.stat.StatService;

public class HeaderPanelActivity extends Activity {

    /**
     * Null until setContentView runs. It also stays null when the layout has no headerPanel view.
     */
    protected HeaderPanel mHeaderPanel;
    private SystemBarTintManager tintManager;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation so that findViewById can find the header.
        initHeaderPanel();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void initHeaderPanel() {
        // Any exception here, such as the null dereference when the layout lacks a headerPanel, is
        // swallowed so the screen still opens without header clicks.
        try {
            mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
            if (mHeaderPanel.getLeftView() != null) {
                mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHeaderPanelLeft();
                    }
                });
            }
            if (mHeaderPanel.getRightView() != null) {
                mHeaderPanel.getRightView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHeaderPanelRight();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    protected void clickHeaderPanelLeft() {
        finish();
    }

    protected void clickHeaderPanelRight() {

    }

    public String getTrafficNotice() {
        // Returns the stored notice setting, or "-1" when none has been saved.
        return  getSharedPreferences("traffic_notice",
                MODE_PRIVATE).getString("traffic_notice", "-1");
    }

    @Override
    protected void onUserLeaveHint() {
        // After a 1000 ms delay it starts BackgroundService, but only if AppUtil.isBackToHome then
        // reports true. The Handler is built on the calling thread's looper, the main thread here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppUtil.isBackToHome(HeaderPanelActivity.this)) {
                    startService(new Intent(HeaderPanelActivity.this, BackgroundService.class));
                }
            }
        }, 1000l);
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    /**
     * Returns the dialog without showing it. Callers show and dismiss it themselves.
     */
    public Dialog createLoadingDialog(String msg){
        ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .textSize(30)
                .text(msg)
                .fadeColor(Color.DKGRAY).build();
        return dialog;
    }
}
