/*
 * Runs the app's sign-in paths against the stub server. These cover splash routing by stored token
 * and first-use flag, the promo countdown, phone sign-in, sign-up and password reset with SMS
 * codes, QQ and WeChat sign-in, binding a phone to a QQ account, automatic sign-in when the
 * network returns, and sign-out. Each test sets preferences and network state, starts one screen
 * and drives it by typing into fields and clicking. It then checks the next started activity,
 * toasts, dialogs and stored preferences. Several app classes hold static state, so freshStatics
 * resets it before each test. The helpers below fake connectivity and deliver its broadcast by
 * hand.
 */
package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.wxapi.WXEntryActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.apache.http.Header;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


/** Start routing, sign-in, sign-up, password reset, QQ/WeChat, phone bind, auto sign-in, sign-out. */
public class SignInFlowTest extends AppTest {

    /**
     * Static fields outlive a single test. A leftover isRegister, login type or activity list
     * would change how the screens behave in the next test.
     */
    @Before
    public void freshStatics() {
        CLBApp.shouldPop = false;
        CLBApp.activitiesBean = null;
        CLBApp.mActivities.clear();
        GetSmsCodeActivity.isRegister = false;
        User.loginType = null;
    }

    // ---- start routing ----

    @Test
    public void startWithStoredTokenOpensMainUI() throws Exception {
        // signUp leaves a stored token, so splash goes straight to MainUI.
        signUp("13800400001", "abc123");
        notFirstUse();
        start(SplashActivity.class, null);
        assertNext(MainUI.class);
    }

    @Test
    public void startRoutesByTokenAndFirstUse() throws Exception {
        notFirstUse();
        // With no token, splash opens the login chooser and finishes itself.
        Activity splash = start(SplashActivity.class, null); // no token
        assertNext(MainLoginActivity.class);
        assertTrue(splash.isFinishing());
        signUp("13800400002", "abc123");
        // With FirstUse set to true, even a signed-in user is sent to the guide first.
        app().getSharedPreferences("FirstUse", Context.MODE_PRIVATE).edit().putBoolean("FirstUse", true).commit();
        start(SplashActivity.class, null);
        assertNext(GuideUseActivity.class);
    }

    @Test
    public void wifiOnlyTabletStartsAndOpensSignIn() throws Exception {
        onWifi();
        // Having no mobile network at all must not stop start-up.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        notFirstUse();
        start(SplashActivity.class, null);
        click(follow(MainLoginActivity.class), R.id.tv_login_chonglangbao);
        assertNext(LoginActivity.class);
    }

    @Test
    public void refusedTokenGoesToSignInWithMessage() throws Exception {
        notFirstUse();
        // The server does not know this token. Splash is refused and falls back to the chooser
        // with a toast.
        prefs().edit().putString("token", "no-such-session").commit();
        Activity splash = start(SplashActivity.class, null);
        assertNext(MainLoginActivity.class);
        assertTrue(ShadowToast.showedToast("登录失败，请重新登录"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineStartAsksForNetworkThenSignIn() throws Exception {
        offline();
        start(SplashActivity.class, null);
        // Confirming the no-network dialog continues to the chooser.
        press(dialog("亲，网络连接了么？"), R.id.tv_ok);
        assertNext(MainLoginActivity.class);
    }

    // ---- promo page ----

    @Test
    public void promoPageCountsDownThenMainUI() throws Exception {
        signUp("13800400003", "abc123");
        notFirstUse();
        // Promo id 7, with a countdown that starts at 3.
        server.setActiveTip(7, 3);
        SplashActivity splash = start(SplashActivity.class, null);
        WebView web = (WebView) splash.findViewById(R.id.huodong_web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/activity?id=7", url);
        // The promo panel appears only once the page reports that it has finished loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Countdown trace: 3 after 400 ms, 2 one second later, and MainUI only after one more
        // second; nothing is started before that.
        idle(400);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_web).getVisibility());
        assertEquals("跳过3", text(splash, R.id.count));
        idle(1000);
        assertEquals("跳过2", text(splash, R.id.count));
        assertNull(shadowOf(app()).getNextStartedActivity());
        idle(1000);
        assertNext(MainUI.class);
        server.setActiveTip(0, 0); // the promo ends; the next launch runs in the same process
        start(SplashActivity.class, null);
        // With no promo, splash goes straight to MainUI even in the same process, so no state from
        // the earlier promo lingers.
        assertNext(MainUI.class);
    }

    @Test
    public void promoAfterSignInFromStartSkipsOnTap() throws Exception {
        MainLoginActivity chooser = promoAfterQqSignIn("QQOPENID44").get();
        // Promo 8 counts down from 5.
        assertEquals("跳过5", text(chooser, R.id.count));
        // Tapping the count skips the rest of the countdown and finishes the chooser.
        click(chooser, R.id.count);
        assertNext(MainUI.class);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void promoAfterSignInStopsWhenTheScreenCloses() throws Exception {
        promoAfterQqSignIn("QQOPENID45").pause().stop().destroy();
        // 6000 ms outlasts the 5-second countdown. Nothing starts, because the chooser was
        // destroyed.
        idle(6000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void countdownScreenOpensMainUIUnlessLeft() throws Exception {
        start(HuoDong.class, null);
        idle(6000);
        assertNext(MainUI.class);
        // A second HuoDong, torn down straight away, must not start MainUI when its countdown
        // would end.
        Robolectric.buildActivity(HuoDong.class).setup().pause().stop().destroy();
        idle(6000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Signs in with QQ from the start's chooser while a promo runs, and returns the chooser once its page shows. */
    private ActivityController<MainLoginActivity> promoAfterQqSignIn(String openid) throws Exception {
        notFirstUse();
        server.setActiveTip(8, 5);
        Tencent.setLoginResult(qqIdentity(openid));
        start(SplashActivity.class, null);
        // Built through a controller so that callers can pause, stop and destroy the chooser.
        ActivityController<MainLoginActivity> c = Robolectric.buildActivity(MainLoginActivity.class, nextStarted()).setup();
        MainLoginActivity chooser = c.get();
        click(chooser, R.id.tv_login_qq);
        WebView web = (WebView) chooser.findViewById(R.id.mainlogin_webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The promo id given to setActiveTip appears at the end of the page URL.
        assertTrue(url.endsWith("/activity?id=8"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle(400);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.rl_huodong).getVisibility());
        return c;
    }

    // ---- phone + password sign-in ----

    @Test
    public void phoneSignInSavesAccountAndOpensMainUI() throws Exception {
        signUp("13800400011", "abc123");
        // Clears the stored account, so only the typed phone and password can sign in.
        signedOutHere();
        notFirstUse();
        MainLoginActivity chooser = start(MainLoginActivity.class, null);
        click(chooser, R.id.tv_login_chonglangbao);
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_phone, "13800400011");
        type(login, R.id.et_pwd, "wrong99");
        click(login, R.id.btn_login);
        // A wrong password keeps the screen open and shows a toast.
        waitForToast("手机号或密码错误");
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.btn_login);
        assertNext(MainUI.class);
        // LoginActivity reports RESULT_OK to whatever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("13800400011", prefs().getString("acc", null));
        assertEquals("abc123", prefs().getString("pwd", null));
        assertEquals(HttpClientUtil.getToken(), prefs().getString("token", null));
        // ZS marks a phone-and-password sign-in.
        assertEquals("ZS", lastLoginType());
    }

    @Test
    public void phoneSignInWithNoServerSaysSo() throws Exception {
        // With no server, the request fails and only a toast appears.
        server.stop();
        // Phone and password extras make LoginActivity sign in as it starts, with no click.
        start(LoginActivity.class, new Intent().putExtra("phone", "13800400012").putExtra("password", "abc123"));
        waitForToast("登录失败");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- sign-up ----

    @Test
    public void signUpWithSmsCodeThenSignsIn() throws Exception {
        MainLoginActivity chooser = start(MainLoginActivity.class, null);
        click(chooser, R.id.tv_registered);
        GetSmsCodeActivity reg = follow(GetSmsCodeActivity.class);
        type(reg, R.id.edit_phone, "13800400021");
        sendCode(reg);
        waitFor(() -> server.lastCode("13800400021") != null);
        // The code is read back from the server, standing in for the text message.
        type(reg, R.id.edit_authcode, server.lastCode("13800400021"));
        type(reg, R.id.edit_psd, "abc123");
        click(reg, R.id.btn_next);
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("恭喜，注册成功"));
        assertEquals("13800400021", next.getStringExtra("phone"));
        assertEquals("abc123", next.getStringExtra("password"));
        // is_new reaches LoginActivity and ends up on the signed-in user object.
        assertTrue(next.getBooleanExtra("is_new", false));
        start(LoginActivity.class, next);
        assertNext(GuideUseActivity.class); // first use
        assertTrue(UserManager.getUserManager(app()).getUser().is_new);
        assertEquals("13800400021", UserManager.getUserManager(app()).getUser().mobile);
    }

    @Test
    public void signUpScreenRefusesBadInputBeforeAsking() throws Exception {
        GetSmsCodeActivity.isRegister = true;
        GetSmsCodeActivity reg = start(GetSmsCodeActivity.class, null);
        // Ten digits fail the format check before any code is sent.
        type(reg, R.id.edit_phone, "1380040002");
        sendCode(reg);
        assertTrue(ShadowToast.showedToast("亲，手机号码格式有误，请重新输入"));
        type(reg, R.id.edit_authcode, "123456");
        type(reg, R.id.edit_psd, "abc123");
        assertRefused(reg, "亲，手机号码格式有误，请重新输入");
        type(reg, R.id.edit_phone, "13800400022");
        type(reg, R.id.edit_authcode, "");
        assertRefused(reg, "请输入验证码");
        type(reg, R.id.edit_authcode, "123456");
        // Too short, a non-alphanumeric character, and 17 characters: each is refused on the
        // device.
        for (String pwd : new String[]{"abc12", "abc_123", "abcdefgh123456789"}) {
            type(reg, R.id.edit_psd, pwd);
            assertRefused(reg, "请输入6-16位字母或数字");
        }
        // None of the refused attempts asked the server for a code.
        assertNull(server.lastCode("13800400022"));
        // 16 characters pass the local check, so the request reaches the server. The server
        // refuses it because no code was ever sent.
        type(reg, R.id.edit_psd, "abcdefgh12345678");
        click(reg, R.id.btn_next); // a code never sent
        waitForToast("亲，验证码错误");
        assertFalse(reg.isFinishing());
    }

    // ---- forgotten password ----

    @Test
    public void forgottenPasswordResetThenNewOneSignsIn() throws Exception {
        signUp("13800400031", "abc123");
        signedOutHere();
        notFirstUse();
        GetSmsCodeActivity.isRegister = true; // as an earlier visit to sign-up leaves it
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_forget_pwd);
        GetSmsCodeActivity reset = follow(GetSmsCodeActivity.class);
        // Opened from the forgotten-password link, the screen is in reset mode despite isRegister,
        // as the button label shows.
        assertEquals(reset.getString(R.string.bt_find_psw), text(reset, R.id.btn_next));
        type(reset, R.id.edit_phone, "13800400031");
        sendCode(reset);
        waitFor(() -> server.lastCode("13800400031") != null);
        type(reset, R.id.edit_authcode, server.lastCode("13800400031"));
        type(reset, R.id.edit_psd, "new456");
        click(reset, R.id.btn_next);
        Intent next = nextStarted();
        assertTrue(ShadowToast.showedToast("恭喜，密码变更成功"));
        assertEquals("new456", next.getStringExtra("password"));
        // A reset never marks the account as new.
        assertFalse(next.hasExtra("is_new"));
        start(LoginActivity.class, next);
        assertNext(MainUI.class);
        // After the reset, the old password is refused.
        start(LoginActivity.class, new Intent().putExtra("phone", "13800400031").putExtra("password", "abc123"));
        waitForToast("手机号或密码错误");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void resetOfAnUnknownPhoneSaysSo() throws Exception {
        GetSmsCodeActivity reset = start(GetSmsCodeActivity.class, null);
        type(reset, R.id.edit_phone, "13800400032");
        sendCode(reset);
        waitFor(() -> server.lastCode("13800400032") != null);
        type(reset, R.id.edit_authcode, server.lastCode("13800400032"));
        type(reset, R.id.edit_psd, "new456");
        click(reset, R.id.btn_next);
        // A phone with no account on the server is refused even with a valid code.
        waitForToast("手机号不存在");
        assertFalse(reset.isFinishing());
    }

    // ---- QQ ----

    @Test
    public void qqSignInOpensMainUIAndCancelStays() throws Exception {
        notFirstUse();
        MainLoginActivity chooser = start(MainLoginActivity.class, null);
        click(chooser, R.id.tv_login_qq); // no identity: the stand-in cancels
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(chooser.isFinishing());
        // Once an identity is set, the QQ sign-in succeeds.
        Tencent.setLoginResult(qqIdentity("QQOPENID41"));
        click(chooser, R.id.tv_login_qq);
        assertNext(MainUI.class);
        assertEquals("QQ", lastLoginType());
        // The QQ session is kept under its own key as well as the token, so it can be used to sign
        // back in later.
        assertEquals(HttpClientUtil.getToken(), prefs().getString("lastQQSession", null));
        assertEquals(HttpClientUtil.getToken(), prefs().getString("token", null));
        assertTrue(chooser.isFinishing());
    }

    // ---- WeChat ----

    @Test
    public void weChatSignInThroughEntryActivity() throws Exception {
        notFirstUse();
        MainLoginActivity chooser = start(MainLoginActivity.class, null);
        click(chooser, R.id.tv_login_wechat);
        // Without WeChat installed, the button only shows a toast.
        assertTrue(ShadowToast.showedToast("请先安装微信"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        weChatInstalled();
        // The auth code the WeChat entry screen passes on to the server.
        WXAPIFactory.setAuthCode("wx-code-4");
        click(chooser, R.id.tv_login_wechat);
        WXEntryActivity entry = follow(WXEntryActivity.class);
        // WXEntryActivity completes the sign-in and starts MainUI, and both it and the chooser
        // finish.
        assertNext(MainUI.class);
        assertTrue(entry.isFinishing());
        assertTrue(chooser.isFinishing());
        assertEquals("WX", lastLoginType());
        assertEquals(HttpClientUtil.getToken(), prefs().getString("lastWXSession", null));
    }

    // ---- bind a phone to a QQ account ----

    @Test
    public void qqUserWithoutPhoneIsAskedToBindOne() throws Exception {
        qqSignedIn("QQOPENID42");
        MainUI home = mainUI();
        // A first-time QQ account gets the bonus dialog first and the complete-your-profile dialog
        // second; they are pressed in that order.
        press(dialog("恭喜您,首次登录获赠100积分"), R.id.tv_ok); // a new QQ user
        press(dialog("检测到您未完善用户信息，点击确认去完善.."), R.id.tv_ok);
        ThirdBindActivity bind = follow(ThirdBindActivity.class);
        // Leaving for the bind screen finishes MainUI.
        assertTrue(home.isFinishing());
        type(bind, R.id.edit_phone, "13800400041");
        sendCode(bind);
        waitFor(() -> server.lastCode("13800400041") != null);
        type(bind, R.id.edit_authcode, server.lastCode("13800400041"));
        click(bind, R.id.btn_next);
        assertNext(MainUI.class);
        assertTrue(ShadowToast.showedToast("绑定智树成功"));
        assertTrue(bind.isFinishing());
        assertEquals("13800400041", UserManager.getUserManager(app()).getUser().mobile);
        // After binding, lastQQSession matches the current token.
        assertEquals(HttpClientUtil.getToken(), prefs().getString("lastQQSession", null));
    }

    @Test
    public void returningQqUserWithoutPhoneIsAskedAgainAtStart() throws Exception {
        qqSignedIn("QQOPENID45");
        UserManager.getUserManager(app()).setUser(null); // a new process knows only the stored session
        UserManager.getUserManager(app()).setIsLogin(false);
        start(SplashActivity.class, null);
        assertNext(MainUI.class);
        mainUI();
        // The stored QQ session still has no phone, so MainUI asks again.
        dialog("检测到您未完善用户信息，点击确认去完善..");
    }

    @Test
    public void bindScreenRefusesBadCodeAndPhone() throws Exception {
        qqSignedIn("QQOPENID43");
        ThirdBindActivity bind = start(ThirdBindActivity.class, null);
        type(bind, R.id.edit_phone, "13800400042");
        // A malformed code is refused at once with a toast, before any server call.
        type(bind, R.id.edit_authcode, "12a4");
        click(bind, R.id.btn_next);
        assertTrue(ShadowToast.showedToast("智树绑定失败，无效的验证码"));
        // This number fails the format check on the device.
        type(bind, R.id.edit_phone, "2380040004");
        type(bind, R.id.edit_authcode, "123456");
        click(bind, R.id.btn_next);
        assertTrue(ShadowToast.showedToast("亲，手机号码格式有误，请重新输入"));
        type(bind, R.id.edit_phone, "13800400042");
        click(bind, R.id.btn_next); // no code was sent
        waitForToast("绑定智树失败，验证码错误");
        assertFalse(bind.isFinishing());
    }

    // ---- auto sign-in when the network comes back ----

    @Test
    public void offlineHeaderShowsAccountThenNetworkBackSignsIn() throws Exception {
        signUp("13800400051", "abc123");
        notFirstUse();
        offline();
        MainUI home = mainUI();
        idle();
        // While offline, the connectivity broadcast only fills the header with the stored account
        // number.
        connectivityChanged();
        assertEquals("13800400051", CLBApp.userMibile.getText().toString());
        // Clears the toasts so the wait below sees only the sign-in toast.
        ShadowToast.reset();
        online();
        // Back online, the same broadcast signs in with the stored phone and password.
        connectivityChanged();
        waitForToast("登录成功");
        assertTrue(UserManager.getUserManager(app()).isLogin());
        assertEquals("ZS", lastLoginType());
        // Signing in in the background keeps the home screen open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void storedSessionsSignBackInAndExpiredOneAsksToSignIn() throws Exception {
        notFirstUse();
        // signUp returns the session, which is stored here as the WeChat session.
        prefs().edit().putString("lastWXSession", signUp("13800400052", "abc123")).commit();
        lastLoginType("WX");
        // Dropping the in-memory user makes MainUI sign in from the stored session.
        UserManager.getUserManager(app()).setIsLogin(false);
        UserManager.getUserManager(app()).setUser(null);
        ActivityController<MainUI> first = openMainUI(null);
        waitFor(() -> UserManager.getUserManager(app()).isLogin());
        assertEquals("13800400052", CLBApp.userMibile.getText().toString());
        assertEquals("WX", lastLoginType());
        // The first MainUI is torn down before a second one opens.
        first.pause().stop().destroy();
        // An expired QQ session. The login type is switched to QQ so that this session is the one
        // tried.
        prefs().edit().putString("lastQQSession", "expired-session").commit();
        lastLoginType("QQ");
        // Reset so that dialog() finds only the new dialog.
        ShadowDialog.reset();
        MainUI home = mainUI();
        press(dialog("当前登录失败，请重新登录"), R.id.tv_ok);
        assertNext(MainLoginActivity.class);
        assertTrue(home.isFinishing());
    }

    // ---- sign-out ----

    @Test
    public void signOutClearsAccountAndOpensSignIn() throws Exception {
        signUp("13800400061", "abc123");
        notFirstUse();
        MainUI home = openMainUISignedIn(null).get(); // no sign-in answers after the sign-out
        // A cookie added so the test can show that sign-out empties the persistent cookie store.
        new PersistentCookieStore(app()).addCookie(new BasicClientCookie("sid", "x"));
        tab(home, R.id.rb_personCenter);
        click(home, R.id.btn_logout);
        press(dialog("您确认要退出登录吗？"), R.id.tv_ok);
        assertNext(MainLoginActivity.class);
        assertTrue(home.isFinishing());
        assertNull(prefs().getString("acc", null));
        assertNull(prefs().getString("pwd", null));
        assertNull(prefs().getString("token", null));
        assertNull(HttpClientUtil.getToken());
        assertTrue(new PersistentCookieStore(app()).getCookies().isEmpty());
        assertFalse(UserManager.getUserManager(app()).isLogin());
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The app's main preferences, which hold acc, pwd, token and the stored sessions.
        return AppUtil.getPreferences(app());
    }

    private static String lastLoginType() {
        // The last login type lives in its own preferences file; in these tests it is ZS, QQ or
        // WX.
        return app().getSharedPreferences("LastLoginType", Context.MODE_PRIVATE).getString("LastLoginType", null);
    }

    private static void lastLoginType(String type) {
        app().getSharedPreferences("LastLoginType", Context.MODE_PRIVATE).edit().putString("LastLoginType", type).commit();
    }

    /** This phone keeps no account: the account exists on the server only. */
    private static void signedOutHere() {
        // Clears both preference files and the in-memory token, so nothing can sign in by itself.
        prefs().edit().clear().commit();
        app().getSharedPreferences("LastLoginType", Context.MODE_PRIVATE).edit().clear().commit();
        HttpClientUtil.getInstance(app()).setToken(null);
    }

    private void qqSignedIn(String openid) throws Exception {
        notFirstUse();
        // A one-element array lets the anonymous handler set a flag that the waitFor lambda can
        // read.
        final boolean[] done = new boolean[1];
        UserManager.getUserManager(app()).QQLogin(app(), qqIdentity(openid), new AsyncHttpResponseHandler() {
            public void onSuccess(int s, Header[] h, byte[] b) {
                done[0] = true;
            }

            public void onFailure(int s, Header[] h, byte[] b, Throwable t) {
                // A refusal fails the test instead of leaving waitFor to run until it times out.
                throw new AssertionError("QQ sign-in refused");
            }
        });
        waitFor(() -> done[0]);
    }

    private MainUI mainUI() {
        return openMainUI(null).get();
    }

    private static void connectivityChanged() {
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Delivers the broadcast straight to the receivers registered for it, in this thread,
        // rather than through the system.
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(i)) r.onReceive(app(), i);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, with both mobile and Wi-Fi disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    private static void online() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Mobile is connected and made the active network; Wi-Fi keeps whatever state it had.
        shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    /**
     * Sets the text directly, so text watchers see the change as if it had been typed.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** The "获取验证码" button beside the code field. */
    private static void sendCode(Activity a) {
        ((ViewGroup) a.findViewById(R.id.edit_authcode).getParent()).getChildAt(1).performClick();
    }

    /**
     * Resets toasts first, so the assertion reads only the toast from this click.
     */
    private static void assertRefused(Activity a, String message) {
        ShadowToast.reset();
        click(a, R.id.btn_next);
        assertEquals(message, latestToast());
    }

    private static void assertNext(Class<?> cls) throws Exception {
        // Compares by class name against the next activity the app started.
        assertEquals(cls.getName(), started());
    }
}
