/*
 * Activity that WeChat starts with its reply to a sign-in request; the IWXAPI hands the reply to
 * onResp. A cancelled, failed or non-auth reply only closes the loading dialog and finishes. An
 * auth code goes to UserManager, either to bind WeChat to the current account or to sign in. After
 * a successful sign-in, every activity in CLBApp.mActivities is finished and the guide or main
 * screen opens. Every path ends in done.
 */
package com.app.chonglangbao.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.activity.GuideUseActivity;
import com.app.chonglangbao.model.User;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Receives WeChat's sign-in answer: CLBApp.WXControllType 1 signs in (MainLoginActivity),
 * 2 binds WeChat to the signed-in account (FragmentPersonCenter).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static boolean isMainLogin = true;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXPay.APP_ID, false);
        // handleIntent reads WeChat's extras from the intent and calls onReq or onResp on this
        // handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when WeChat delivers a new reply to the running
        // instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any error code, or a reply that is not a SendAuth.Resp, ends here without contacting the
        // server.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
            done();
            return;
        }
        String code = ((SendAuth.Resp) resp).code;
        UserManager manager = UserManager.getUserManager(this);
        // The mode is a static value; 2 binds, and any other value signs in.
        if (CLBApp.WXControllType == 2) {
            manager.BindWX(this, null, code, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    if (CLBApp.fp != null) {
                        // Refreshes the person centre's list of bound third-party accounts when
                        // that fragment is still held.
                        CLBApp.fp.getBindedThird();
                    }
                    done();
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    done();
                }
            });
            return;
        }
        manager.getDSFInfo(this, null, code, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Marks the session as a WeChat login before the next screen opens.
                User.loginType = "WX";
                // The login chooser put itself in mActivities before asking WeChat.
                for (Activity activity : new ArrayList<Activity>(CLBApp.mActivities)) {
                    // A copy is iterated, so mActivities may change while activities finish.
                    activity.finish();
                }
                // FirstUse defaults to true, so the guide screen opens when no flag has been
                // stored.
                boolean firstUse = getSharedPreferences("FirstUse", Context.MODE_PRIVATE).getBoolean("FirstUse", true);
                // CLEAR_TOP reuses an existing instance of the target in the task and finishes the
                // activities above it.
                startActivity(new Intent(WXEntryActivity.this, firstUse ? GuideUseActivity.class : MainUI.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                done();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                done();
            }
        });
    }

    /**
     * Runs on every outcome; the loading dialog is shared through CLBApp, so the spinner shown
     * before asking WeChat closes here.
     */
    private void done() {
        if (CLBApp.WXloadingDialog != null && CLBApp.WXloadingDialog.isShowing()) {
            CLBApp.WXloadingDialog.dismiss();
        }
        finish();
    }
}
