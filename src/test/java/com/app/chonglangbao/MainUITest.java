package com.app.chonglangbao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.app.chonglangbao.activity.AboutActivity;
import com.app.chonglangbao.activity.CustomerSuggestDetailActivity;
import com.app.chonglangbao.activity.RealNameActivity;
import com.app.chonglangbao.activity.SplashActivity;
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
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class MainUITest extends AppTest {
    static final String ICCID = "8986011785123456789"; // the box stand-in's card

    /** A returning user on Wi-Fi opens the app: Splash signs in with the saved token and opens MainUI. */
    MainUI openMain(String mobile) throws Exception {
        signUp(mobile, "abc123");
        app().getSharedPreferences("FirstUse", 0).edit().putBoolean("FirstUse", false).commit();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        start(SplashActivity.class, null);
        Intent main = nextStarted();
        assertEquals(MainUI.class.getName(), main.getComponent().getClassName());
        ActivityController<MainUI> c = Robolectric.buildActivity(MainUI.class, main);
        synchronized (server) { // Android queues the sticky connectivity state to a new receiver at once: no reply overtakes it
            c.create();
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return c.start().postCreate(null).resume().visible().get();
    }

    /** While no box of this test runs, the Wi-Fi gateway is an address where none answers (other runs may hold 127.0.0.1's). */
    static void noBox() {
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = 0x0200007f;
        shadowOf((android.net.wifi.WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    void box() throws Exception { // other runs on this machine may hold the box's port for a while
        pointWifiGatewayAtThisMachine(app());
        for (int i = 0; ; i++) try { startBox(); return; } catch (java.net.BindException e) { if (i > 300) throw e; Thread.sleep(200); }
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static String started() throws Exception {
        return nextStarted().getComponent().getClassName();
    }

    /** The cards the server has bound to the signed-in user. */
    String boundCards() throws Exception {
        final String[] r = new String[1];
        HttpClientUtil.getInstance(app()).post(HttpRequestManager.getWCURL("/v1/cards/users"), new HashMap<String, Object>(),
                new JsonCallBack() {
                    public void onJSONResponse(boolean ok, JSONObject o, Throwable t) { r[0] = String.valueOf(o); }
                });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void mainShellTabsAndSideMenu() throws Exception {
        noBox();
        MainUI ui = openMain("13800050001");
        NoScrollViewPage pager = ui.findViewById(R.id.vp_main_content_pages);
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] order = {FragmentSmartTree.class, FragmentDiscovery.class, FragmentPointShop.class, FragmentPersonCenter.class};
        int[] tabs = {R.id.rb_smartTree, R.id.rb_discovery, R.id.rb_pointShop, R.id.rb_personCenter};
        for (int i = 3; i >= 0; i--) {
            click(ui.getWindow().getDecorView(), tabs[i]);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(order[i], ui.getMainMenuFragment().getPages().get(i).getClass());
        }
        SlidingMenu sm = ui.getSlidingMenu();
        ((HeaderPanel) MainUI.smartTree.getRoot().findViewById(R.id.headerPanel)).getLeftView().performClick();
        assertTrue(sm.isMenuShowing());
        click(sm, R.id.btn_menu_setting);
        assertEquals("请检查是否连接路由器", ShadowToast.getTextOfLatestToast());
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
        noBox();
        MainUI ui = openMain("13800050002");
        SlidingMenu sm = ui.getSlidingMenu();
        click(ui.getWindow().getDecorView(), R.id.rb_personCenter);
        swipeRight(sm);
        assertFalse(sm.isMenuShowing());
        click(ui.getWindow().getDecorView(), R.id.rb_smartTree);
        swipeRight(sm);
        assertTrue(sm.isMenuShowing());
    }

    static void swipeRight(View v) {
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, y, 0));
    }

    @Test
    public void boxFoundOnConnectivityChangeGetsItsCardBound() throws Exception {
        server.addCard(ICCID, 2000000000L, 500000000L, "2030-01-01");
        noBox();
        MainUI ui = openMain("13800050003");
        assertFalse(boundCards().contains(ICCID));
        box();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> boundCards().contains(ICCID));
        click(ui.getSlidingMenu(), R.id.btn_menu_setting);
        assertEquals(WifiPwdSettingActivity.class.getName(), started());
    }
}
