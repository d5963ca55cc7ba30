package com.app.chonglangbao.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.QQUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Properties;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>登陆页</p>
 */
public class MainLoginActivity extends Activity implements View.OnClickListener ,IWXAPIEventHandler{

    RelativeLayout mainlogin_content;
    private IWXAPI api;
    boolean isWXInstall;
    /**
     * Read from the "needExitProcess" intent extra in onCreate; defaults to false when the extra
     * is absent.
     */
    public static boolean needExitProcess = false;
    public static Tencent mTencent;
    Dialog progressDialog;

    TextView count;
    Animation exit;
    Animation enter;
    MyCount myCount;

    WebView mWebView;
    RelativeLayout rl_huodong;
    Boolean firstUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);
        // Defaults to true when the key was never written. While it stays true, a successful QQ
        // login opens GuideUseActivity instead of the main screen or the activity page.
        firstUse = this.getSharedPreferences("FirstUse", Context.MODE_PRIVATE).getBoolean("FirstUse",true);
        initView();
        needExitProcess = getIntent().getBooleanExtra("needExitProcess", false);

        progressDialog = createLoadingDialog(null);

        // The same app id must be passed to createWXAPI and registerApp; sendAuthRequest goes
        // through this api instance.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Static, so it is replaced each time this activity is created and is shared with any
        // other code that reads it.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        initWindow();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindow(){
        
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KITKAT), so it is applied only on those
        // devices.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


    }
    private void initView(){
        count = (TextView) findViewById(R.id.count);
        count.setOnClickListener(this);
        mainlogin_content = (RelativeLayout) findViewById(R.id.mainlogin_content);
        rl_huodong = (RelativeLayout) findViewById(R.id.rl_huodong);
        findViewById(R.id.tv_login_chonglangbao).setOnClickListener(this);
        findViewById(R.id.tv_login_wechat).setOnClickListener(this);
        findViewById(R.id.tv_login_qq).setOnClickListener(this);
        findViewById(R.id.tv_registered).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK closes this login page, whatever the request code (0 for
        // LoginActivity, 1 for MainUI).
        if (resultCode == Activity.RESULT_OK) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        String token = AppUtil.getPreferences(this).getString("token", "");
        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean internet = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();

        // The offline dialog appears only when neither Wi-Fi nor mobile data is up and no token is
        // stored. With a saved token, every button works offline. The single "|" evaluates both
        // flags.
        if (!(wifi | internet) && TextUtils.isEmpty(token)) {
            MyCustomDialog dialog = new MyCustomDialog(this, true, "提示", "亲，请先连接网络 ...", new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(boolean suc, String name) {

                }
            });
            dialog.show();
        } else {
            switch (v.getId()) {
                case R.id.tv_login_chonglangbao:
                    //登录冲浪宝
                    startActivityForResult(new Intent().setClass(this, LoginActivity.class), 0);
                    break;
                case R.id.tv_login_wechat:
                    //微信登录
                    CLBApp.mActivities.add(this);
                    CLBApp.WXControllType = 1;
                    CLBApp.mActivities.add(this);
                    // WeChat auth is sent only when the "com.tencent.mm" package is installed.
                    // Otherwise a toast is shown and the click ends here.
                    isWXInstall = AppUtil.isApkInstalled(this, "com.tencent.mm");
                    if (!isWXInstall) {
                        Toast.makeText(getApplicationContext(), "请先安装微信", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        sendAuthRequest();
                    }
                    break;
                case R.id.tv_login_qq:
                    //QQ登录
                    QQLogin();
                    break;
                case R.id.tv_registered:
                    //注册冲浪宝
                    GetSmsCodeActivity.isRegister = true;
                    startActivity(new Intent(this,GetSmsCodeActivity.class));
                    break;
                case R.id.count:
                    // Cancelling the timer stops a later onTick from calling goMain a second time.
                    myCount.cancel();
                    goMain();
                    break;

            }
        }
    }

    @Override
    protected void onRestart() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onRestart();
    }

    private void QQLogin() {
        // A still-valid QQ session is logged out instead of reused, so that tap only clears it and
        // a further tap starts the login.
        if (!mTencent.isSessionValid()) {
            progressDialog.show();
            IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    UserManager userManager = UserManager.getUserManager(MainLoginActivity.this);
                    userManager.QQLogin(MainLoginActivity.this, values, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            User.loginType = "QQ";
                            // The spinner is shown again here. On the activity-page path it stays
                            // up until onPageFinished dismisses it.
                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                            // Set before every finish below, so a parent that started this for a
                            // result sees RESULT_OK.
                            setResult(RESULT_OK);
                            if (!firstUse) {
                                if (CLBApp.shouldPop){
                                    goHuoDong(CLBApp.activitiesBean.getUrl());
                                }else{
                                    startActivityForResult(new Intent(MainLoginActivity.this, MainUI.class), 1);
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    finish();
                                }
                            } else {

                                startActivity(new Intent(MainLoginActivity.this, GuideUseActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                            }

                            Properties properties = new Properties();
                            properties.put("name", "qq_login");
                            SharedPreferences sharedPreferences = getSharedPreferences("LastLoginType", Context.MODE_PRIVATE);
                            // commit() writes synchronously, so "QQ" is stored before the activity
                            // goes away.
                            sharedPreferences.edit().putString("LastLoginType", "QQ").commit();
                            StatService.trackCustomEvent(MainLoginActivity.this, "qq_login", "");

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The server's response body is shown as a toast only when it is
                            // non-empty.
                            if (bytes != null && !TextUtils.isEmpty(new String(bytes))) {
                                AppUtil.showTstShortTime(getApplicationContext(), new String(bytes));
                            }
                        }
                    });
                }
            };

            // The spinner is hidden when the QQ app is absent. mTencent.login is still called
            // below in both cases.
            boolean installed = AppUtil.isApkInstalled(this, "com.tencent.mobileqq");
            if (!installed) {
                progressDialog.dismiss();
            }

            mTencent.login(this, "all", listener);
        } else {
            progressDialog.dismiss();
            mTencent.logout(this);
        }
    }

    /**
     * The "snsapi_userinfo" scope asks WeChat for user-info authorisation. The state string is
     * returned unchanged in the WeChat response.
     */
    public void sendAuthRequest() {
        progressDialog.show();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    /**
     * Casts every completed QQ result to JSONObject and hands it to doComplete, which callers
     * override. onError and onCancel do not touch this activity's progressDialog. onResume
     * dismisses it when the activity returns.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            JSONObject response = (JSONObject) o;
            doComplete(response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError uiError) {
            QQUtil.dismissDialog();
        }

        @Override
        public void onCancel() {
            QQUtil.dismissDialog();
        }
    }

    /**
     * Required by IWXAPIEventHandler; both callbacks do nothing here.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for every key, not only back: each registered activity is finished before the
        // default key handling.
        if (CLBApp.mActivities != null && CLBApp.mActivities.size() > 0) {
            for (Activity activity : CLBApp.mActivities) {
                activity.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Dismissing a dialog that is not showing has no effect, so this runs unconditionally.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onResume();
    }

    /**
     * Any message starts the swap from the login content to the activity page; msg.what is not
     * checked.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mainlogin_content.startAnimation(exit);
            rl_huodong.startAnimation(enter);
        }
    };

    private void goHuoDong(String wcurl){
        PreLoadWebView(wcurl);
    }

    private void PreLoadWebView(String url) {
        // getTime() is in seconds. With getTime() = 5 the timer runs 5000 ms in 1000 ms steps.
        // Integer division makes the first label "跳过4".
        myCount = new MyCount(CLBApp.activitiesBean.getTime() * 1000, 1000);
        mWebView = (WebView) findViewById(R.id.mainlogin_webview);
        // Loading starts first; onPageFinished triggers the slide-in, so the page appears only
        // once it has loaded.
        mWebView.loadUrl(url);
        exit = AnimationUtils.loadAnimation(MainLoginActivity.this, R.anim.next_exit_anim);
        enter = AnimationUtils.loadAnimation(MainLoginActivity.this, R.anim.next_enter_anim);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than hidden by the animation, so the login buttons stop taking space
                // and touches.
                mainlogin_content.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        enter.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the enter animation starts, so the page is seen while it
                // slides in.
                rl_huodong.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The countdown starts only after the page has fully entered.
                myCount.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(progressDialog!=null&&progressDialog.isShowing())
                    progressDialog.dismiss();
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // If the activity page fails to load, it is skipped and the user goes straight to
                // MainUI.
                Intent intent = new Intent(MainLoginActivity.this, MainUI.class);
                startActivity(intent);
                overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
                finish();
            }
        });
    }

    private void goMain() {
        Intent intent = new Intent(this, MainUI.class);
        startActivity(intent);
        overridePendingTransition(R.anim.next_enter_anim,R.anim.next_exit_anim);
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        finish();
    }

    class MyCount extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            count.setText("跳过" + millisUntilFinished / 1000);
            // goMain runs on the tick labelled 1, which is about 3 s after start for a 5 s timer.
            // onFinish therefore has nothing to do.
            if (millisUntilFinished / 1000 == 1) {
                // A failure to show the spinner is only logged, so goMain still runs.
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                goMain();
            }
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * This flower spinner serves as progressDialog for the whole login flow.
     */
    public Dialog createLoadingDialog(String msg) {
        ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .textSize(30)
                .text(msg)
                .fadeColor(Color.DKGRAY).build();
        return dialog;
    }
}
