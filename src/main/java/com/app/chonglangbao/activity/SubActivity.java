/*
 * Shows the web page passed in the "wcurl" extra and lets that page's JavaScript call back into
 * the app through an object registered as "tanlu". JavaScript-interface methods run off the UI
 * thread, so Buy and GoPay only post messages to mHandler, which switches on arg1 on the main
 * thread: open the mall tab, start recharge, or reload the url. GoUrl instead opens a new
 * SubActivity for a target address with the token and app version appended. goRecharge restores a
 * third-party login session if needed, then starts a recharge screen that is labelled with the
 * device id and card alias when one is found.
 */
package com.app.chonglangbao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;

import java.util.List;

public class SubActivity extends HeaderPanelActivity {
    WebView web_view;
    private Dialog dialog;
    HeaderPanel mHeaderPanel;
    WebBackForwardList mWebBackForwardList;
    String version, url;
    List<BindCard.CardsEntity> cards;
    /**
     * Created with the activity on the main thread, so handleMessage runs there even when the
     * message comes from a JavaScript thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 codes: 1 comes from Buy, 2 from GoPay, and 3 reloads the current url.
            switch (msg.arg1) {
                case 1:
                    //直接跳转到商城
                    CLBApp.mainUI.getMainMenuFragment().switchPage(2);
                    break;
                case 2:
                    goRecharge();
                    break;
                case 3:
                    initView(url);
                    break;
                default:
                    break;
            }
        }

    };
    int record = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activities);
        mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // The version name read here goes into the query string that GoUrl builds.
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        version = info.versionName;
        url = getIntent().getStringExtra("wcurl");
        initView(url);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("JavascriptInterface")
    private void initView(String url) {
        Log.e("EEEEE", "url:" + url);
        web_view = (WebView) findViewById(R.id.wv_content);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than from the WebView cache.
        web_view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // One dialog is built on the first page start and reused for every later load in
                // this view.
                if (dialog == null) {
                    dialog = createLoadingDialog(null);
                }
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                dialog.dismiss();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The header shows the loaded page's own title.
                mHeaderPanel.setTitle(web_view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        web_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes through the web history first; returning false when there is no
                // history lets the activity handle back normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (web_view.canGoBack()) {
                        //返回网页上一页  
                        web_view.goBack();
                        return true;
                    }
                }

                return false;
            }
        });
        // Page scripts call Buy, GoPay and GoUrl through the object named "tanlu".
        web_view.addJavascriptInterface(new JsInteration(), "tanlu");
        web_view.loadUrl(url);

    }

    /**
     * Chooses the recharge route: login is required, then a device id or a stored ssid; with
     * neither, NewUserActivities opens instead.
     */
    public void goRecharge() {
        record = 9;
        cards = new HttpClientUtil().initCards(SubActivity.this);
        String deviceID = CLBManager.instance(this).getCurrentDeviceId();
        SharedPreferences sp = getSharedPreferences("SSID",
                Activity.MODE_PRIVATE);
        String ssid = sp.getString("ssid", "");
        SharedPreferences sp_lastLoginType = getSharedPreferences("LastLoginType",
                Activity.MODE_PRIVATE);
        // The "null" default matches neither WX nor QQ, so the session is left as it is.
        String LastLoginType = sp_lastLoginType.getString("LastLoginType", "null");
        //微信/QQ登录支付配置
        if ("WX".equals(LastLoginType)) {
            UserManager.getUserManager(SubActivity.this).setIsLogin(true);
            String wxSession = AppUtil.getPreferences(this).getString("lastWXSession", "");
            Session session = new Session();
            session.session_id = wxSession;
            UserManager.getUserManager(SubActivity.this).setSession(session);
        }
        if ("QQ".equals(LastLoginType)) {
            UserManager.getUserManager(SubActivity.this).setIsLogin(true);
            String qqSession = AppUtil.getPreferences(this).getString("lastQQSession", "");
            Session session = new Session();
            session.session_id = qqSession;
            UserManager.getUserManager(SubActivity.this).setSession(session);
        }

        if (UserManager.getUserManager(this).isLogin()) {
            if (TextUtils.isEmpty(CLBManager.instance(this)
                    .getCurrentDeviceId())
                    && TextUtils.isEmpty(ssid)) {
                Intent intent = new Intent(SubActivity.this, NewUserActivities.class);
                startActivity(intent);
            } else {
                if (TextUtils.isEmpty(deviceID)) {
                    // The stored ssid stands in when there is no current device id.
                    deviceID = ssid;
                }
                // With no bound cards the plain recharge screen opens; otherwise the device's
                // alias labels it, for example id "X" with alias "Home" gives "X(Home)".
                if (cards == null || cards.size() == 0) {
                    startActivity(AppUtil.getRechargeIntent(this));
                } else {
                    String alias = new HttpClientUtil().getAliasByICCID(deviceID, cards);
                    if (!TextUtils.isEmpty(alias)) {
                        startActivity(AppUtil.getRechargeIntent(this, deviceID + "(" + alias
                                + ")"));
                    } else {
                        startActivity(AppUtil.getRechargeIntent(this));
                    }
                }
            }
        } else {
            AppUtil.showTst(getApplicationContext(), "请确保已完成登录!");
        }

    }

    public class JsInteration {

        @JavascriptInterface
        public void Buy() {
            // A message is posted instead of acting directly, because this method is not called on
            // the UI thread.
            Message message = new Message();
            message.arg1 = 1;
            mHandler.sendMessage(message);

        }

        @JavascriptInterface
        public void GoPay() {
            Message message = new Message();
            message.arg1 = 2;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void GoUrl(String url) {
            //打开一个新的页面加载目标地址
            String token = AppUtil.getPreferences(SubActivity.this).getString("token", "");
            // For example url "a/b" becomes
            // "a/b?token=<token>&app=smarttree&version=<versionName>&platform=android" before it
            // is passed to getWCURL.
            String wcurl = HttpRequestManager.getWCURL(url + "?token=" + token + "&app=smarttree&version=" + version + "&platform=android");
            Intent intent = new Intent(SubActivity.this, SubActivity.class);
            intent.putExtra("wcurl", wcurl);
            startActivity(intent);
            overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);

        }

    }
}
