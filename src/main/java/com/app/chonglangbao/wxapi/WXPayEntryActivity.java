/*
 * Activity that WeChat starts with its pay result. It forwards the outcome to
 * RechargeResultActivity as the boolean payResult, true only for ERR_OK, and then finishes.
 */
package com.app.chonglangbao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.chonglangbao.activity.RechargeResultActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answer to a WXPay request and shows the result screen.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXPay.APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Also handles a reply delivered to the running instance, after making it the current
        // intent.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Replies of any other type open nothing; the activity finishes in every case.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            startActivity(new Intent(this, RechargeResultActivity.class)
                    .putExtra("payResult", resp.errCode == BaseResp.ErrCode.ERR_OK));
        }
        finish();
    }
}
