/*
 * Asks the server to create a WeChat prepay for the order ids, then copies the fields of the
 * server's JSON reply into a PayReq and sends it through a freshly registered IWXAPI. A failed
 * request only shows a toast. The payment outcome does not come back here; it arrives in
 * WXPayEntryActivity.
 */
package com.app.chonglangbao.wxapi;

import android.app.Activity;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.com.alipay.sdk.pay.demo.OrderInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 微信支付: the server makes a WeChat prepay for the orders, and its reply goes to WeChat as a pay
 * request. WeChat answers in WXPayEntryActivity.
 */
public class WXPay {

    /**
     * Shared with the two entry activities, so they create their IWXAPI under the same id.
     */
    static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private final Activity activity;

    private WXPay(Activity activity) {
        this.activity = activity;
    }

    public static WXPay create(Activity activity) {
        return new WXPay(activity);
    }

    public void pay(OrderInfo orderInfo) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // mOrderId may hold several ids joined by commas; it is sent as one string.
        parameters.put("order_id", orderInfo.mOrderId);
        HttpClientUtil.getInstance(activity).post(HttpRequestManager.getWCURL("/v1/pay/weixin/create"), parameters,
                new JsonCallBack() {
                    @Override
                    public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error) {
                        if (!isSuccess) {
                            // The toast says the payment information is wrong; no pay request is
                            // sent.
                            AppUtil.showTst(activity.getApplicationContext(), "支付信息错误");
                            return;
                        }
                        PayReq req = new PayReq();
                        // appid and package fall back to defaults when the reply lacks them;
                        // missing fields otherwise become empty strings, since optString returns
                        // "" by default.
                        req.appId = response.optString("appid", APP_ID);
                        req.partnerId = response.optString("partnerid");
                        req.prepayId = response.optString("prepayid");
                        req.nonceStr = response.optString("noncestr");
                        req.timeStamp = response.optString("timestamp");
                        req.packageValue = response.optString("package", "Sign=WXPay");
                        req.sign = response.optString("sign");
                        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, false);
                        // The app is registered with WeChat before sendReq.
                        api.registerApp(APP_ID);
                        api.sendReq(req);
                    }
                });
    }
}
