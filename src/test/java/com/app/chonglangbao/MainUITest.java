/*
 * Robolectric tests of MainUI and the screens it opens, each run against the BackendServer and,
 * where needed, a Box. The @Before resets MainUI's oldICCID and CLBApp.userPoints and puts a
 * returning user on Wi-Fi. The @After waits for AsyncTask's serial queue to drain, so box queries
 * left by one test cannot reach the next. Most tests open MainUI through openMain. The overload
 * taking a mobile signs the user up, lets SplashActivity pick MainUI and waits for both of
 * MainUI's sign-ins. The tests then drive tabs, the sliding menu, dialogs and result intents, and
 * check the screens started, the texts shown and the server's state.
 */
package com.app.chonglangbao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.chonglangbao.activity.AboutActivity;
import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.activity.CustomerSuggestDetailActivity;
import com.app.chonglangbao.activity.EditActivity;
import com.app.chonglangbao.activity.FavorableActivity;
import com.app.chonglangbao.activity.FlowDetailActivity;
import com.app.chonglangbao.activity.FlowRebBagActivity;
import com.app.chonglangbao.activity.GameH5CommonActivity;
import com.app.chonglangbao.activity.LoginActivity;
import com.app.chonglangbao.activity.MainCardSettingActivity;
import com.app.chonglangbao.activity.MainLoginActivity;
import com.app.chonglangbao.activity.ManualAddCardActivity;
import com.app.chonglangbao.activity.MyPointsActivity;
import com.app.chonglangbao.activity.NetStatusActvity2;
import com.app.chonglangbao.activity.OrderH5Activity;
import com.app.chonglangbao.activity.RealNameActivity;
import com.app.chonglangbao.activity.RechargeActivity;
import com.app.chonglangbao.activity.SplashActivity;
import com.app.chonglangbao.activity.ThirdBindActivity;
import com.app.chonglangbao.activity.TrafficCardManagerActivity;
import com.app.chonglangbao.activity.TrafficNoticeActivity;
import com.app.chonglangbao.activity.WifiPwdSettingActivity;
import com.app.chonglangbao.fragment.subPagers.FragmentDiscovery;
import com.app.chonglangbao.fragment.subPagers.FragmentPersonCenter;
import com.app.chonglangbao.fragment.subPagers.FragmentPointShop;
import com.app.chonglangbao.fragment.subPagers.FragmentSmartTree;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.ui.NoScrollViewPage;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.wxapi.WXEntryActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;

import stubserver.BackendServer;

public class MainUITest extends AppTest {
    /**
     * Added to the server by the box tests, so that the card the Box reports has traffic data
     * behind it.
     */
    static final String ICCID = "8986011785123456789"; // the box stand-in's card

    /**
     * Set only by the mobile overload of openMain, which is why tests that call lifecycle steps on
     * it, such as the main-card refresh test, open MainUI that way.
     */
    ActivityController<MainUI> controller; // what openMain(mobile) opened

    /** A returning user on Wi-Fi opens the app: Splash signs in with the saved token and opens MainUI, which signs in twice. */
    MainUI openMain(String mobile) throws Exception {
        // The sign-up leaves a stored token, so Splash takes the signed-in path and starts MainUI
        // instead of a login screen.
        signUp(mobile, "abc123");
        start(SplashActivity.class, null);
        Intent main = nextStarted();
        assertEquals(MainUI.class.getName(), main.getComponent().getClassName());
        // The result is kept in controller as well as returned, so the test can later pause and
        // resume this same screen.
        return (controller = openMainUISignedIn(main)).get();
    }

    /** Starts the MainUI a screen asked for, on Wi-Fi, as a user who has been here before. */
    MainUI openMain(Intent main) throws Exception {
        // For intents produced by login screens; unlike the other overload, it does not wait for
        // MainUI's sign-ins.
        assertEquals(MainUI.class.getName(), main.getComponent().getClassName());
        return openMainUI(main).get();
    }

    @Before
    public void onWifiReturningUser() throws Exception {
        java.lang.reflect.Field once = MainUI.class.getDeclaredField("oldICCID"); // statics start afresh, as in a new process
        once.setAccessible(true);
        // Set to an empty string, not null, as in a fresh process.
        once.set(null, "");
        // CLBApp.userPoints is static and is filled from the server, so a value left by an earlier
        // test would satisfy the points wait in personCentreShowsTheProfile too early.
        CLBApp.userPoints = null;
        notFirstUse();
        onWifi();
    }

    @After
    public void letTheBoxQueriesEnd() throws Exception { // the app's queued box queries would reach the next test's singletons
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is not checked; after 60 seconds the test ends either way.
        done.await(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The cards the server has bound to the signed-in user. */
    String boundCards() throws Exception {
        final String[] r = new String[1];
        // Posted through the app's own HttpClientUtil, so the request carries the signed-in user's
        // session and lists that user's cards.
        HttpClientUtil.getInstance(app()).post(HttpRequestManager.getWCURL("/v1/cards/users"), new HashMap<String, Object>(),
                new JsonCallBack() {
                    // String.valueOf turns a missing body into "null", so the wait below ends even
                    // on failure and the caller's contains check simply finds no ICCID.
                    public void onJSONResponse(boolean ok, JSONObject o, Throwable t) { r[0] = String.valueOf(o); }
                });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void mainShellTabsAndSideMenu() throws Exception {
        MainUI ui = openMain("13800050001");
        NoScrollViewPage pager = ui.findViewById(R.id.vp_main_content_pages);
        // Four pages are expected, matching the four tabs and classes below.
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] order = {FragmentSmartTree.class, FragmentDiscovery.class, FragmentPointShop.class, FragmentPersonCenter.class};
        int[] tabs = {R.id.rb_smartTree, R.id.rb_discovery, R.id.rb_pointShop, R.id.rb_personCenter};
        // The tabs are clicked from last to first so that every click moves the pager: it starts
        // on page 0, and clicking tab 0 first could not show that the click worked.
        for (int i = 3; i >= 0; i--) {
            click(ui.getWindow().getDecorView(), tabs[i]);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(order[i], ui.getMainMenuFragment().getPages().get(i).getClass());
        }
        SlidingMenu sm = ui.getSlidingMenu();
        ((HeaderPanel) MainUI.smartTree.getRoot().findViewById(R.id.headerPanel)).getLeftView().performClick();
        assertTrue(sm.isMenuShowing());
        click(sm, R.id.btn_menu_setting);
        // With no box connected, the settings entry only shows this toast and starts nothing, as
        // the next assertion checks.
        assertEquals("请检查是否连接路由器", latestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(sm, R.id.btn_menu_about);
        assertEquals(AboutActivity.class.getName(), started());
        click(sm, R.id.btn_menu_service);
        assertEquals(CustomerSuggestDetailActivity.class.getName(), started());
        click(sm, R.id.btn_menu_remind);
        assertEquals(TrafficNoticeActivity.class.getName(), started());
        click(sm, R.id.btn_realName);
        assertEquals(RealNameActivity.class.getName(), started());
    }

    @Test
    public void sideMenuSwipesOpenOnlyOnTheFirstTab() throws Exception {
        MainUI ui = openMain("13800050002");
        SlidingMenu sm = ui.getSlidingMenu();
        // Start on the person centre tab, where a swipe must not open the menu.
        click(ui.getWindow().getDecorView(), R.id.rb_personCenter);
        swipeRight(sm);
        assertFalse(sm.isMenuShowing());
        click(ui.getWindow().getDecorView(), R.id.rb_smartTree);
        swipeRight(sm);
        assertTrue(sm.isMenuShowing());
    }

    static void swipeRight(View v) {
        // All three events share one down time, as one gesture must. The finger moves from x = 10
        // to x = 150, that is 140 px to the right at mid height, over 100 ms.
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, y, 0));
    }

    @Test
    public void boxFoundOnConnectivityChangeGetsItsCardBound() throws Exception {
        // The card is on the server before anyone signs in, so the only missing step is the
        // binding the app makes once it finds the box.
        server.addCard(ICCID, 2000000000L, 500000000L, "2030-01-01");
        // signed in with QQ: its re-login on a connectivity change keeps the session (a phone re-login drops it a moment)
        Tencent.setLoginResult(qqIdentity("qq-50003"));
        click(start(MainLoginActivity.class, null).getWindow().getDecorView(), R.id.tv_login_qq);
        // Opens MainUI as the QQ login screen asked for it.
        MainUI ui = openMain(nextStarted());
        // Nothing is bound yet, so a later match must come from the box being found.
        assertFalse(boundCards().contains(ICCID));
        // the handshakes sent while no box answered time out (3 tries of 1 s) before one comes
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(t -> java.util.Arrays.stream(t)
                .anyMatch(f -> f.getClassName().equals(CLBManager.class.getName()) && f.getMethodName().equals("handle"))));
        // The Box starts only after the earlier handshakes have given up, so the connectivity
        // broadcast below is what finds it.
        startBox();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> boundCards().contains(ICCID));
        // Now that a box is connected, the settings entry opens a screen instead of showing the
        // no-router toast.
        click(ui.getSlidingMenu(), R.id.btn_menu_setting);
        assertEquals(WifiPwdSettingActivity.class.getName(), started());
    }

    /** The home page's three state views: 0 box connected, 1 main card, 2 neither. */
    static View state(int i) {
        // The grandparent of the manual query button holds the three state views as its children,
        // in the order given above.
        return ((ViewGroup) MainUI.smartTree.getRoot().findViewById(R.id.btn_manual_query).getParent().getParent()).getChildAt(i);
    }

    static void shown(View v, int id, String text) throws Exception {
        // Waits rather than asserts, because the values arrive by HTTP. text() reads the value
        // half of title-and-value views.
        waitFor(() -> v.getVisibility() == View.VISIBLE && text.equals(text(v, id)));
    }

    @Test
    public void homeDashboardShowsTheConnectedBox() throws Exception {
        // With 2,000,000,000 total and 500,000,000 used, 1,500,000,000 remain, shown as "1.5GB".
        BackendServer.Card card = server.addCard(ICCID, 2000000000L, 500000000L, "2030-01-01");
        // The alias is stored on the server, so the page can show it only after reading the card
        // there.
        card.alias = "家里";
        startBox();
        MainUI ui = openMain("13800050004");
        View v = state(0);
        shown(v, R.id.txt_traffic, "1.5GB");
        shown(v, R.id.tv_alias, "家里");
        assertEquals("中国联通", text(v, R.id.txt_speed));
        assertEquals("优", text(v, R.id.txt_signal_intensity));
        assertEquals("2", text(v, R.id.txt_device_num));
        assertEquals("卡号 " + ICCID, text(v, R.id.tv_iccid));
        assertEquals("有效期至2030-01-01", text(v, R.id.txt_wifi_name));
        // 75 is the remaining share: 1.5 GB left of 2 GB.
        assertEquals(75f, (float) org.robolectric.util.ReflectionHelpers.getField(v.findViewById(R.id.view_flow_used), "mProgress"), 0.01);
        click(v, R.id.btn_recharge);
        Intent recharge = nextStarted();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        // The entry only has to start with the number; what follows it is not checked.
        assertTrue(recharge.getStringArrayListExtra("card_list").get(0).startsWith(ICCID));
        click(v, R.id.btn_selected);
        Intent add = nextStarted();
        assertEquals(ManualAddCardActivity.class.getName(), add.getComponent().getClassName());
        // The card-adding screen is expected in mode 2 here.
        assertEquals(2, add.getIntExtra("mode", 0));
        click(v, R.id.view_flow_used);
        assertEquals(FlowDetailActivity.class.getName(), started());
        click(v, R.id.tv_iccid);
        assertEquals(MainCardSettingActivity.class.getName(), started());
        ((HeaderPanel) MainUI.smartTree.getRoot().findViewById(R.id.headerPanel)).getRightView().performClick();
        assertEquals(NetStatusActvity2.class.getName(), started());
        // With 1,900,000,000 used, 100,000,000 remain, shown as "100MB" after the next timed
        // refresh.
        card.usedFlux = 1900000000L; // the home page refreshes itself every two minutes
        idle(120000);
        shown(v, R.id.txt_traffic, "100MB");
    }

    @Test
    public void homeShowsTheMainCardWithoutBoxAndRefreshesIt() throws Exception {
        String main = "8986031600000000001";
        // 1,000,000,000 total and 200,000,000 used leave 800,000,000, shown as "800MB" below.
        BackendServer.Card card = server.addCard(main, 1000000000L, 200000000L, "2030-06-30");
        card.alias = "备用";
        MainUI ui = openMain("13800050005");
        click(ui.getWindow().getDecorView(), R.id.rb_personCenter);
        // The neither-view: no box is running and no main card has been saved yet.
        assertEquals(View.VISIBLE, state(2).getVisibility());
        // the user picks a main card in the person centre's main-card screen, which saves it and answers 111
        click(MainUI.personCenter.getRoot(), R.id.ll_main_card_set);
        ShadowActivity.IntentForResult pick = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(111, pick.requestCode);
        // Writes what the main-card screen would have saved, then hands MainUI the result for
        // request 111, which makes the home page read the main card.
        ui.getSharedPreferences("mainssid", Context.MODE_PRIVATE).edit().putString("mainssid", main).putString("mainssidalias", "备用").commit();
        shadowOf(ui).receiveResult(pick.intent, 111, null);
        View v = state(1);
        shown(v, R.id.txt_traffic, "800MB");
        shown(v, R.id.tv_alias, "备用");
        assertEquals(View.GONE, state(2).getVisibility());
        assertEquals("卡号 " + main, text(v, R.id.tv_iccid));
        assertEquals("有效期至2030-06-30", text(v, R.id.txt_wifi_name));
        // The dialog that explains why the main card is shown.
        assertEquals("未连接智树网络，为您显示主卡", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_content));
        // With 900,000,000 used, 100,000,000 remain, so a working pull-to-refresh changes the text
        // to "100MB".
        card.usedFlux = 900000000L;
        PtrFrameLayout ptr = FragmentSmartTree.getPtrFrame(); // a pull's release hands the frame to its handler
        ((in.srain.cube.views.ptr.PtrHandler) org.robolectric.util.ReflectionHelpers.getField(ptr, "mPtrHandler")).onRefreshBegin(ptr);
        shown(v, R.id.txt_traffic, "100MB");
        click(v, R.id.view_flow_used); // the daily flow, then back: the two-minute refresh goes on
        assertEquals(FlowDetailActivity.class.getName(), started());
        // Leaving for the flow screen and coming back is played as a pause-stop-restart-resume
        // round trip on the controller from openMain.
        controller.pause().stop().restart().resume();
        // With 950,000,000 used, 50,000,000 remain, shown as "50MB" once the two-minute timer has
        // fired again.
        card.usedFlux = 950000000L;
        idle(120000);
        shown(v, R.id.txt_traffic, "50MB");
    }

    @Test
    public void wifiOnlyTabletStartsAndShowsTheMainCard() throws Exception {
        String main = "8986031600000000002";
        server.addCard(main, 1000000000L, 200000000L, "2030-06-30");
        // Saved before MainUI opens, so the first load already knows the main card.
        setMainCard(main);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
        openMain("13800050010");
        shown(state(1), R.id.txt_traffic, "800MB");
        // Login through the app's own account must still reach LoginActivity on such a device.
        click(start(MainLoginActivity.class, null), R.id.tv_login_chonglangbao);
        assertEquals(LoginActivity.class.getName(), started());
    }

    @Test
    public void trafficRemindersWhenLowEmptyOrEnding() throws Exception {
        // The end date is computed from today, so the end-date reminder fires whatever day the
        // test runs.
        String tomorrow = java.time.LocalDate.now().plusDays(1).toString();
        // Used equals total, so nothing is left; this triggers both the low-traffic reminder, with
        // 0B, and the no-traffic one.
        server.addCard(ICCID, 2000000000L, 2000000000L, tomorrow);
        startBox();
        openMain("13800050006");
        Dialog low = dialog("您当前卡流量剩余0B，请及时充值");
        Dialog empty = dialog(app().getString(R.string.no_traffic));
        Dialog ending = dialog("您当前卡将于" + tomorrow + "到期");
        // The no-traffic dialog's button label, whose action opens the system Wi-Fi settings, as
        // checked next.
        assertEquals("去设置", text(empty.getWindow().getDecorView(), R.id.tv_ok));
        click(empty.getWindow().getDecorView(), R.id.tv_ok);
        assertEquals("android.settings.WIFI_SETTINGS", nextStarted().getAction());
        click(ending.getWindow().getDecorView(), R.id.tv_ok);
        // The ending card's reminder opens a screen with this card first in its card_list.
        assertEquals(ICCID, nextStarted().getStringArrayListExtra("card_list").get(0));
        click(low.getWindow().getDecorView(), R.id.tv_ok);
        assertEquals(RechargeActivity.class.getName(), started());
    }

    @Test
    public void trafficReminderThresholds() throws Exception {
        openMain("13800050007");
        FragmentSmartTree home = MainUI.smartTree;
        // Reads the stored threshold setting; checkLeftTraffic below takes a threshold in MB and a
        // remaining amount in bytes.
        assertEquals("50", CLBManager.getNoticeTraffic(app())); // the first run's threshold, in MB
        // 50,000,000 bytes is exactly 50 MB, so no reminder: only an amount below the threshold
        // warns.
        home.checkLeftTraffic("50", 50000000);
        // A threshold of "0" does not warn even with 1 byte left.
        home.checkLeftTraffic("0", 1);
        // Three days to go is not yet close enough to warn, so no reminder dialog may be showing
        // after these three calls.
        home.checkEndDate(java.time.LocalDate.now().plusDays(3).toString());
        assertNull(showing("剩余"));
        // 49,990,000 bytes is under 50 MB and is shown as 49.99 MB.
        home.checkLeftTraffic("50", 49990000);
        dialog("剩余49.99MB");
        // Two days to go brings the end-date reminder.
        home.checkEndDate(java.time.LocalDate.now().plusDays(2).toString());
        dialog("剩余不足3天");
    }

    @Test
    public void newUserIsWelcomedAndOfferedTheSpecialCard() throws Exception {
        // A special card with nothing used, which the new-user offer is expected to name.
        server.addCard(ICCID, 2000000000L, 0, "2030-01-01").special = true;
        startBox();
        signUp("13800050008", "abc123");
        // after sign-up GetSmsCodeActivity hands the new account to LoginActivity, which signs in and opens MainUI
        start(LoginActivity.class, new Intent().putExtra("phone", "13800050008").putExtra("password", "abc123").putExtra("is_new", true));
        openMain(nextStarted());
        Dialog welcome = dialog("恭喜您,首次登录获赠100积分");
        // The welcome dialog is dismissed only once the box is connected, so the offer that
        // follows can name the box's card.
        waitFor(() -> CLBManager.instance(app()).isConnectBox());
        press(welcome, R.id.tv_ok);
        // The offer's button leads to recharging with the box's card first in card_list, as
        // checked below.
        press(dialog(app().getString(R.string.new_action)), R.id.tv_ok);
        Intent recharge = nextStarted();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(ICCID, recharge.getStringArrayListExtra("card_list").get(0));
    }

    @Test
    public void userWithoutMobileIsSentToBindOne() throws Exception {
        Tencent.setLoginResult(qqIdentity("qq-50009"));
        MainLoginActivity login = start(MainLoginActivity.class, null);
        click(login.getWindow().getDecorView(), R.id.tv_login_qq);
        // A QQ user has no mobile, so after the welcome the page asks for the missing details.
        MainUI ui = openMain(nextStarted());
        press(dialog("恭喜您,首次登录获赠100积分"), R.id.tv_ok);
        press(dialog("检测到您未完善用户信息"), R.id.tv_ok);
        assertEquals(ThirdBindActivity.class.getName(), started());
        // Choosing to bind also finishes MainUI, so back does not return to it.
        assertTrue(ui.isFinishing());
    }

    View personCentre(MainUI ui) {
        // Switching tabs is what makes the person centre page the one held in MainUI.personCenter.
        click(ui.getWindow().getDecorView(), R.id.rb_personCenter);
        return MainUI.personCenter.getRoot();
    }

    @Test
    public void backTwiceAsksThenClosesTheAppScreens() throws Exception {
        MainUI ui = openMain("13800050010");
        click(personCentre(ui), R.id.ll_main_card_set);
        // A second app screen is kept open so the test can check that exiting closes it too.
        MainCardSettingActivity cards = start(MainCardSettingActivity.class, nextStarted());
        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first press only warns.
        assertEquals("再按一次退出程序", latestToast());
        idle(2100); // the second press must come within 2 s
        // More than two seconds after the first press, this press counts as a first press again:
        // another toast and no dialog.
        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", latestToast());
        assertNull(showing("退出程序"));
        // Within two seconds of the previous press, the third press brings up the exit
        // confirmation.
        ui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(dialog("您确定要退出程序吗？"), R.id.tv_ok);
        assertTrue(ui.isFinishing());
        // Confirming closes MainUI and the other app screen opened earlier.
        assertTrue(cards.isFinishing());
    }

    @Test
    public void personCentreShowsTheProfile() throws Exception {
        String main = "8986031600000000002";
        // 1,000,000,000 total with nothing used.
        BackendServer.Card card = server.addCard(main, 1000000000L, 0, "2030-01-01");
        card.alias = "爸爸的卡";
        // The main card and its alias are saved before MainUI opens, so the person centre shows
        // them at once in the form number(alias).
        app().getSharedPreferences("mainssid", Context.MODE_PRIVATE).edit().putString("mainssid", main).putString("mainssidalias", "爸爸的卡").commit();
        View pc = personCentre(openMain("13800050011"));
        assertEquals("13800050011", text(pc, R.id.nickname)); // no nickname yet: the mobile stands for it
        assertEquals("13800050011", text(pc, R.id.tv_mobile));
        assertEquals(main + "(爸爸的卡)", text(pc, R.id.tv_main_card_state));
        // New users start with 0 points, and the page has loaded them from the server once
        // userPoints holds "0".
        waitFor(() -> "0".equals(CLBApp.userPoints));
        card.alias = "新名字"; // the card screens tell the page when the main card changed
        // Tells the page the main card changed; the page then reloads the alias from the server
        // rather than from the saved preferences.
        CLBApp.fp.setUpdateMainCard();
        waitFor(() -> (main + "(新名字)").equals(text(pc, R.id.tv_main_card_state)));
    }

    @Test
    public void avatarFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
        MainUI ui = openMain("13800050012");
        click(personCentre(ui), R.id.avatar);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(ui).getNextStartedActivityForResult();
        // The request code the album pick is expected to use.
        assertEquals(9162, pick.requestCode);
        File photo = new File(ui.getCacheDir(), "photo.jpg");
        // A real 40 by 30 JPEG is written so that the app's decoding and cropping have an image to
        // work on.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(ui).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(ui).getNextStartedActivityForResult();
        // The request code the crop step is expected to use; its output location comes from the
        // crop intent's EXTRA_OUTPUT.
        assertEquals(6709, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(photo.toPath(), new File(out.getPath()).toPath()); // the crop screen saves its square there
        shadowOf(ui).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        assertNotNull(FragmentPersonCenter.img_avatar.getDrawable());
        waitForToast(app().getString(R.string.user_portrait_uploadi_success));
        // The avatar URL the server returned after the upload is kept on the user.
        assertTrue(UserManager.getUserManager(app()).getUser().avatar.endsWith("/images/1.jpg"));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "tecroll_avatar.jpg").length() > 0); // kept for offline
    }

    @Test
    public void nicknameAndPasswordAreChanged() throws Exception {
        MainUI ui = openMain("13800050013");
        View pc = personCentre(ui);
        click(pc, R.id.nickname);
        EditActivity edit = start(EditActivity.class, nextStarted());
        ((EditText) edit.findViewById(R.id.et_name)).setText("小明2号");
        click(edit.getWindow().getDecorView(), R.id.btn_ok);
        // The edit screen finishes only after the server has accepted the change.
        waitFor(edit::isFinishing);
        assertEquals("小明2号", text(pc, R.id.nickname));
        click(pc, R.id.ll_reset_psw);
        edit = start(EditActivity.class, nextStarted());
        ((EditText) edit.findViewById(R.id.et_old_psw)).setText("abc123");
        ((EditText) edit.findViewById(R.id.et_new_psw)).setText("xyz789");
        click(edit.getWindow().getDecorView(), R.id.btn_ok);
        waitFor(edit::isFinishing);
        // The server now accepts the new password.
        assertTrue(signsIn("13800050013", "xyz789"));
        UserManager.getUserManager(app()).setUser(null); // none read yet: the screen shows the stored name
        click(pc, R.id.nickname);
        edit = start(EditActivity.class, nextStarted());
        ((EditText) edit.findViewById(R.id.et_name)).setText("小明3号");
        click(edit.getWindow().getDecorView(), R.id.btn_ok);
        waitFor(edit::isFinishing);
        // The password change from earlier still holds: the old password is refused.
        assertFalse(signsIn("13800050013", "abc123"));
    }

    boolean signsIn(String mobile, String pwd) throws Exception {
        // null until a callback runs, so the wait cannot end before the server answers; a Boolean
        // array is needed to write from the anonymous handler.
        Boolean[] ok = new Boolean[1];
        UserManager.getUserManager(app()).newLogin(app(), mobile, pwd, new AsyncHttpResponseHandler() {
            public void onSuccess(int s, Header[] h, byte[] b) { ok[0] = true; }
            public void onFailure(int s, Header[] h, byte[] b, Throwable t) { ok[0] = false; }
        });
        waitFor(() -> ok[0] != null);
        return ok[0];
    }

    @Test
    public void editRejectsBadInputAndATakenNickname() throws Exception {
        // Another user signs up first and takes the nickname below, so the name is already in use
        // when the second user tries it.
        signUp("13800050014", "abc123");
        JSONObject[] r = new JSONObject[1];
        HashMap<String, Object> nick = new HashMap<String, Object>();
        nick.put("nickname", "小红");
        UserManager.getUserManager(app()).updateUserInfo(app(), nick, (ok, o, t) -> r[0] = o);
        waitFor(() -> r[0] != null);
        // openMain signs a second user up, so the edits below belong to that user.
        View pc = personCentre(openMain("13800050015"));
        click(pc, R.id.nickname);
        EditActivity edit = start(EditActivity.class, nextStarted());
        // Too short at one character, a disallowed character, and too long at eleven characters:
        // each must bring up the rule dialog.
        for (String bad : new String[]{"a", "ab!", "abcdefghijk"}) {
            ((EditText) edit.findViewById(R.id.et_name)).setText(bad);
            click(edit.getWindow().getDecorView(), R.id.btn_ok);
            press(dialog("请输入2-10位字符，支持字母、数字以及中文"), R.id.tv_ok);
        }
        ((EditText) edit.findViewById(R.id.et_name)).setText("小红");
        click(edit.getWindow().getDecorView(), R.id.btn_ok);
        waitForToast("昵称已存在");
        // The taken name leaves the screen open so the user can try again.
        assertFalse(edit.isFinishing());
        click(pc, R.id.ll_reset_psw);
        edit = start(EditActivity.class, nextStarted());
        // A five-character old password, a five-character new password, and a wrong old password
        // each bring up their own message.
        String[][] cases = {{"abc12", "xyz789", "原密码长度有误"}, {"abc123", "xyz78", "新密码长度有误"},
                {"abc124", "xyz789", "您输入的原密码不正确，请重新输入"}};
        for (String[] c : cases) {
            ((EditText) edit.findViewById(R.id.et_old_psw)).setText(c[0]);
            ((EditText) edit.findViewById(R.id.et_new_psw)).setText(c[1]);
            click(edit.getWindow().getDecorView(), R.id.btn_ok);
            waitForToast(c[2]);
        }
        // isPsw accepts 16 characters, refuses 17, and refuses a space.
        assertTrue(EditActivity.isPsw("abcdefgh12345678") && !EditActivity.isPsw("abcdefgh123456789") && !EditActivity.isPsw("abc 123"));
    }

    @Test
    public void qqAndWeChatAreBoundAndUnbound() throws Exception {
        Tencent.setLoginResult(qqIdentity("qq-50016"));
        WXAPIFactory.setWXAppInstalled(true);
        // The hooks are set before anything is clicked, so the QQ sign-in and the WeChat code are
        // ready when the binds ask for them.
        WXAPIFactory.setAuthCode("wx-50016");
        View pc = personCentre(openMain("13800050016"));
        click(pc, R.id.ll_QQ_bind);
        press(dialog("点击确认绑定QQ"), R.id.tv_ok);
        waitFor(() -> "已关联".equals(text(pc, R.id.tv_QQ_Bind_state)));
        click(pc, R.id.ll_WX_bind);
        press(dialog("点击确认绑定微信"), R.id.tv_ok);
        // The WeChat bind completes only when WXEntryActivity, which the app started, is built and
        // receives the code.
        start(WXEntryActivity.class, nextStarted());
        waitFor(() -> "已关联".equals(text(pc, R.id.tv_WX_Bind_state)));
        click(pc, R.id.ll_QQ_bind);
        press(dialog("点击确认解绑"), R.id.tv_ok);
        waitFor(() -> "未关联".equals(text(pc, R.id.tv_QQ_Bind_state)));
        // Unbinding QQ leaves the WeChat binding in place.
        assertEquals("已关联", text(pc, R.id.tv_WX_Bind_state));
    }

    @Test
    public void personCentreRowsOpenTheirScreens() throws Exception {
        MainUI ui = openMain("13800050017");
        View pc = personCentre(ui);
        // Each row is paired with the screen at the same index in screens.
        int[] rows = {R.id.tv_points, R.id.tv_orders, R.id.ll_favorable, R.id.ll_flow_redbag, R.id.ll_redbag_test, R.id.ll_traffic_manager};
        Class<?>[] screens = {MyPointsActivity.class, OrderH5Activity.class, FavorableActivity.class, FlowRebBagActivity.class,
                GameH5CommonActivity.class, TrafficCardManagerActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(pc, rows[i]);
            assertEquals(screens[i].getName(), started());
        }
        click(pc, R.id.ll_main_card_set);
        ShadowActivity.IntentForResult main = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(MainCardSettingActivity.class.getName(), main.intent.getComponent().getClassName());
        // The main-card row starts its screen for a result with request 111, the same code the
        // home-page test hands back.
        assertEquals(111, main.requestCode);
    }

    @Test
    public void welfareCampaignOpensTheGamePage() throws Exception {
        signUp("13800050018", "abc123");
        start(SplashActivity.class, null);
        Intent main = nextStarted();
        // Set after Splash has chosen MainUI and before MainUI opens, so the welfare check MainUI
        // makes finds the campaign on.
        server.setActiveTip(7, 3); // a campaign is on: the welfare check answers success
        openMain(main);
        assertEquals(GameH5CommonActivity.class.getName(), started());
    }

    @Test
    public void userWithoutMobileIsAskedAgainAfterARestart() throws Exception {
        Tencent.setLoginResult(qqIdentity("qq-50019"));
        click(start(MainLoginActivity.class, null).getWindow().getDecorView(), R.id.tv_login_qq);
        nextStarted();
        // Only the user, HTTP client and token statics are cleared; the QQ sign-in saved on disk
        // survives, as it would across a restart.
        for (String f : new String[]{"UserManager.self", "utils.HttpClientUtil.self", "utils.HttpClientUtil.token"}) {
            java.lang.reflect.Field field = Class.forName("com.app.chonglangbao." + f.substring(0, f.lastIndexOf('.')))
                    .getDeclaredField(f.substring(f.lastIndexOf('.') + 1)); // the app is closed: a new process starts it
            field.setAccessible(true);
            field.set(null, null);
        }
        start(SplashActivity.class, null);
        MainUI ui = openMain(nextStarted());
        // The question needs the user's details, so the wait ensures they were read before time is
        // advanced.
        waitFor(() -> UserManager.getUserManager(app()).getUser() != null);
        idle(1000); // the page asks again each second
        // Declining to bind sends the user back to the login choices and finishes MainUI.
        press(dialog("检测到您未完善用户信息"), R.id.tv_cancel);
        assertEquals(MainLoginActivity.class.getName(), started());
        assertTrue(ui.isFinishing());
    }
}
