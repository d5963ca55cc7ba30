// Stand-in for the WeChat SDK (no WeChat here): "not installed" unless a caller says otherwise; a request is answered through the app's wxapi activities with what a caller set (else a cancel / unpaid).
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String TYPE = "wxstub.type", ERR = "wxstub.errCode", CODE = "wxstub.code",
            STATE = "wxstub.state", TRANSACTION = "wxstub.transaction", EXT = "wxstub.extData";
    private static boolean installed;
    private static String authCode;
    private static boolean paid;

    /** Whether WeChat counts as installed (false until set). */
    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    /** The code a sign-in answers with; null makes it a cancel. */
    public static void setAuthCode(String code) {
        authCode = code;
    }

    /** Whether a WeChat payment goes through; false (unpaid, cancelled) until a test sets it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * appId and checkSignature are ignored here, while the real SDK checks WeChat's package
     * signature when checkSignature is true.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return installed;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            /** Hands the answer to the app's WXEntryActivity (sign-in) or WXPayEntryActivity (pay). */
            @Override
            public boolean sendReq(BaseReq req) {
                if (!installed) return false;
                String activity;
                Intent intent = new Intent().putExtra(TYPE, req.getType()).putExtra(TRANSACTION, req.transaction);
                if (req instanceof SendAuth.Req) {
                    activity = ".wxapi.WXEntryActivity";
                    intent.putExtra(ERR, authCode != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                            .putExtra(CODE, authCode).putExtra(STATE, ((SendAuth.Req) req).state);
                } else if (req instanceof PayReq) {
                    activity = ".wxapi.WXPayEntryActivity";
                    intent.putExtra(ERR, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                            .putExtra(EXT, ((PayReq) req).extData);
                } else {
                    return false;
                }
                // The answer goes straight to the app's own entry activity and skips WeChat,
                // whereas the real SDK opens WeChat, which later starts that activity with its
                // reply.
                intent.setClassName(context.getPackageName(), context.getPackageName() + activity);
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(TYPE)) return false;
                BaseResp resp;
                if (intent.getIntExtra(TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else {
                    PayResp pay = new PayResp();
                    pay.extData = intent.getStringExtra(EXT);
                    resp = pay;
                }
                resp.errCode = intent.getIntExtra(ERR, BaseResp.ErrCode.ERR_COMM);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                // Only onResp is ever called here, so requests that WeChat starts itself, which
                // the real SDK delivers through onReq, never arrive.
                handler.onResp(resp);
                return true;
            }
        };
    }
}
