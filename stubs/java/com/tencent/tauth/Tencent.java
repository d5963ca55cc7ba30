// Stand-in for the QQ SDK's Tencent sign-in (no QQ here): login answers the identity a caller set with setLoginResult, else cancels.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    private static JSONObject loginResult;
    private boolean sessionValid;

    /**
     * The identity the next logins answer with, as QQ returns it (openid, access_token, pf,
     * expires_in, ret=0...); null makes them cancel.
     */
    public static void setLoginResult(JSONObject result) {
        loginResult = result;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        JSONObject result = loginResult;
        if (result == null) {
            listener.onCancel();
        } else {
            // The session stays valid from here until logout with no expiry, while the real
            // session lapses when its access token expires.
            sessionValid = true;
            listener.onComplete(result);
        }
        return 0;
    }

    public void logout(Context context) {
        sessionValid = false;
    }

    /** login answers its listener at once, so no result comes back through the activity. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
