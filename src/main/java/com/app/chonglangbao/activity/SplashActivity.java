/*
 * Shows a splash screen while the server is asked for a current campaign, then sends the user to
 * the guide, the login screen, the main screen or a campaign web page. onCreate reads the
 * first-use flag and calls checkActivities, whose callback stores the parsed campaign in bean and
 * CLBApp, updates a red-point flag and then calls goto_chonglangbao. That method checks
 * connectivity and either shows an offline dialog or calls gotoMainLogin, which auto-logs in with
 * the stored token. When login succeeds and CLBApp.shouldPop is set, PreLoadWebView loads the
 * campaign page, slides it in over the splash image and starts a countdown that opens MainUI. The
 * count label lets the user skip the countdown.
 */
package com.app.chonglangbao.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.ActivitiesBean;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.SingleToast;
import com.google.gson.Gson;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;

import org.json.JSONObject;

public class SplashActivity extends Activity implements OnClickListener {
    /**
     * Campaign id last recorded in the ActivitiesRecord preferences, or -1 when none is stored; it
     * is compared with the fetched id but not written here.
     */
    int acId;
    /**
     * Replaced each time a spinner is built; every exit path dismisses whichever dialog this field
     * holds at that moment.
     */
    Dialog loadingDialog;
    RelativeLayout splash_img, splash_web;
    TextView count_tick;
    WebView mWebView;
    SharedPreferences sp_activitiesRecord;
    /**
     * Created only in PreLoadWebView, so it exists only once the campaign page path has been
     * taken.
     */
    MyCount myCount;
    /**
     * Parsed campaign; assigned only when the check succeeds with a non-empty body, which is also
     * the only case that sets shouldPop.
     */
    ActivitiesBean bean;
    Animation enter, exit;
    /**
     * Defaults to true when the FirstUse preference has never been written; it picks the guide
     * screen over login or main.
     */
    boolean firstUse;
    private static final String TAG = "SplashActivity";

    protected void onCreate(Bundle savedInstanceState) {
        //MTA
        StatConfig.setDebugEnable(false);
        // Passing false takes the release branch: periodic reporting and automatic exception
        // capture.
        initMTAConfig(false);
        super.onCreate(savedInstanceState);
        //设置layout布局
        setContentView(R.layout.ly_splash);
        splash_img = (RelativeLayout) findViewById(R.id.splash_img);
        splash_web = (RelativeLayout) findViewById(R.id.splash_web);
        count_tick = (TextView) findViewById(R.id.count);
        mWebView = (WebView) findViewById(R.id.huodong_web);
        // The countdown label doubles as the skip button handled in onClick.
        count_tick.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences("FirstUse",
                Activity.MODE_PRIVATE);
        firstUse = sp.getBoolean("FirstUse", true);
        //校验活动
        checkActivities();
    }

    /**
     * 检验活动是否需要弹出
     */

    private void checkActivities() {
        CLBApp.shouldPop = false; // the process may outlive an ended tip
        // Cleared together with shouldPop so a stale campaign from an earlier launch is never
        // shown.
        CLBApp.activitiesBean = null;
        loadingDialog = createLoadingDialog(null);
        loadingDialog.show();
        CLBManager.instance(getApplicationContext()).checkActivities(
                getApplicationContext(), new JsonCallBack() {

                    @Override
                    public void onJSONResponse(boolean isSuccess,
                                               JSONObject response, Throwable error) {
                        // An empty JSON object means there is no campaign, so shouldPop stays
                        // false and routing skips the web page.
                        if (isSuccess && !"{}".equals(response.toString())) {
                            Gson gson = new Gson();
                            bean = gson.fromJson("" + response,
                                    ActivitiesBean.class);
                            // Parsed a second time, so bean and CLBApp.activitiesBean hold
                            // separate objects built from the same response.
                            CLBApp.activitiesBean = gson.fromJson(response+"",
                                    ActivitiesBean.class);
                            //抓取当前活动id
                            int id = bean.getId();
                            sp_activitiesRecord = getSharedPreferences(
                                    "ActivitiesRecord", Activity.MODE_PRIVATE);
                            //通过SP读取上次记录的acId
                            acId = sp_activitiesRecord.getInt("acId", -1);
                            //如果有新的acId则设定一个红点
                            SharedPreferences sp = getSharedPreferences("redPoint",
                                    Activity.MODE_PRIVATE);
                            // The red point is set when the fetched id differs from the recorded
                            // one; for example stored 5 and fetched 7 gives true, and a first run
                            // (-1) against any real id also gives true.
                            if (acId != id && !"{}".equals(response.toString())) {
                                sp.edit().putBoolean("redPoint", true).commit();
                            } else sp.edit().putBoolean("redPoint", false).commit();
                            CLBApp.shouldPop = true;
                        }
                        // Runs on failure as well as success, so a failed campaign check still
                        // continues to normal routing.
                        goto_chonglangbao();
                    }
                });
    }

    private void initHuoDong() {

    }

    /**
     * Loads the campaign page off screen; the splash only swaps to it after the page finishes, and
     * the countdown only starts after the slide-in.
     */
    private void PreLoadWebView(String url) {
        loadingDialog = createLoadingDialog(null);
        loadingDialog.show();
        // The campaign time is in seconds; for example 5 gives a 5000 ms countdown that ticks
        // every 1000 ms.
        myCount = new MyCount(bean.getTime() * 1000, 1000);
        exit = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.next_exit_anim);
        enter = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.next_enter_anim);
        exit.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden at the end of the exit slide so the splash image no longer sits under the
                // web view.
                splash_img.setVisibility(View.GONE);
            }
        });
        enter.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Shown at the start of the enter slide so the page is visible while it moves in.
                splash_web.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting here means the skip label counts down only while the page is fully on
                // screen.
                myCount.start();
            }
        });
        mWebView = (WebView) findViewById(R.id.huodong_web);
        mWebView.loadUrl(url);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 设置可缓存
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Removes the spinner, then runs both slides together so the splash image leaves
                // as the web view enters.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                splash_img.startAnimation(exit);
                splash_web.startAnimation(enter);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On a load error the campaign is dropped and MainUI opens with the same
                // transition the normal path uses.
                Intent intent = new Intent(SplashActivity.this, MainUI.class);
                startActivity(intent);
                overridePendingTransition(R.anim.next_enter_anim,
                        R.anim.next_exit_anim);
                finish();
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.count:
                // Cancelled first so a pending tick cannot call goMain again after this activity
                // has finished.
                myCount.cancel();
                goMain();
                break;

            default:
                break;
        }

    }

    /**
     * Opens MainUI with the slide transition, finishes this activity and dismisses any spinner it
     * still holds.
     */
    private void goMain() {
        Intent intent = new Intent(SplashActivity.this, MainUI.class);
        startActivity(intent);
        overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
        finish();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The label shows whole seconds left; for example 4300 ms remaining shows "跳过4".
            count_tick.setText("跳过" + millisUntilFinished / 1000);
            // Navigation happens once the integer seconds reach 1, about a second before the timer
            // would end, so onFinish has nothing left to do.
            if (millisUntilFinished / 1000 == 1) {
                try {
                    loadingDialog = createLoadingDialog(null);
                    loadingDialog.show();
                    goMain();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Debug mode sends reports instantly into a separate preferences file; release mode catches
     * uncaught exceptions and sends reports every minute.
     */
    private void initMTAConfig(boolean isDebugMode) {
        Log.d(TAG, "isDebugMode:" + isDebugMode);
        if (isDebugMode) {
            StatConfig.setDebugEnable(true);
            StatConfig.setMTAPreferencesFileName("test");
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        } else {
            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
            StatConfig.setSendPeriodMinutes(1);
        }
    }

    private void goto_chonglangbao() {
        // Dismisses the spinner shown by checkActivities before any navigation or dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ConnectivityManager con = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnectedOrConnecting();
        NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // none on a Wi-Fi-only device
        boolean internet = mobile != null && mobile.isConnectedOrConnecting();
        final String token = AppUtil.getPreferences(this).getString("token", "");
        // Continues only when Wi-Fi or mobile data is connected or connecting; otherwise the
        // offline dialog is shown.
        if (!(wifi | internet)) {
            // When closed, the offline dialog goes straight to login if there is no token, or to
            // MainUI if there is one, skipping the guide and auto-login.
            MyCustomDialog dialog = new MyCustomDialog(this, true, "提示", "亲，网络连接了么？",
                    new MyCustomDialog.OnCustomDialogListener() {
                        @Override
                        public void back(boolean suc, String name) {
                            if (TextUtils.isEmpty(token)) {
                                startActivity(new Intent(SplashActivity.this,
                                                MainLoginActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            } else {
                                startActivity(new Intent(SplashActivity.this, MainUI.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                            finish();
                        }
                    });
            dialog.show();
        } else {
            gotoMainLogin();
        }
    }

    /**
     * With no token, first use opens the guide and later launches open login. With a token,
     * autoLogin runs; success opens the guide on first use, otherwise the campaign page when
     * shouldPop is set, otherwise MainUI; failure opens login with a toast.
     */
    public void gotoMainLogin() {
        //判断token是否存在，没有token去login界面
        final String token = AppUtil.getPreferences(SplashActivity.this).getString("token", "");
        if (token.equals("") || TextUtils.isEmpty(token)) {
            if (!firstUse) {
                startActivity(new Intent().setClass(SplashActivity.this, MainLoginActivity.class));
                finish();
            } else {
                startActivity(new Intent(this, GuideUseActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        } else { //有token，去自动登录，成功后根据shouldPop是否进入前台直接跳主界面
            // The token is set on the shared HTTP client before autoLogin is called.
            HttpClientUtil.getInstance(getApplicationContext()).setToken(token);
            UserManager.getUserManager(SplashActivity.this).autoLogin(token,
                    new JsonCallBack() {
                        @Override
                        public void onJSONResponse(boolean isSuccess, JSONObject response,
                                                   Throwable error) {
                            if (isSuccess) {
                                if (!firstUse) {
                                    if (CLBApp.shouldPop) {
                                        // bean is set in the same callback that sets shouldPop, so
                                        // it is present whenever this branch runs.
                                        goHuoDong(bean.getUrl());
                                    } else {
                                        startActivity(new Intent(SplashActivity.this, MainUI.class).
                                                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    }
                                } else {
                                    startActivity(new Intent(SplashActivity.this, GuideUseActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                }
                            } else {
                                startActivity(new Intent(SplashActivity.this, MainLoginActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                SingleToast.showToast(getApplicationContext(), "登录失败，请重新登录");
                                finish();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void goHuoDong(String wcurl) {
        PreLoadWebView(wcurl);
    }

    /**
     * Builds but does not show the spinner; a null msg gives no caption, and callers must call
     * show themselves.
     */
    public Dialog createLoadingDialog(String msg) {
        Dialog dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE).themeColor(Color.WHITE).textSize(30)
                .text(msg).fadeColor(Color.DKGRAY).build();
        return dialog;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
