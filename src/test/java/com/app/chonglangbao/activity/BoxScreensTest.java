/*
 * Drives the box-facing screens (Wi-Fi settings, connected devices, signal, live speed, network
 * status, about, traffic reminder) against the box that startBox runs, with Robolectric shadows
 * putting the phone on that box's Wi-Fi. wifiOn has to run before the base handshake so that
 * CLBManager finds the phone on the box's SSID. Tests then open screens from MainUI's side menu or
 * directly, and check text, list rows, toasts and what the box has recorded. The box is shared
 * state: tests stop it or change its signal, counters or devices before or between screen openings
 * to steer what the screens read.
 */
package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoxScreensTest extends AppTest {

    /** The box on, and the phone on its Wi-Fi. */
    private CLBManager wifiOn() throws Exception {
        // Starts the box only when no earlier step did, so a test that has already configured it
        // through startBox keeps that configuration.
        if (box == null) startBox();
        // Two things are set here: a connected Wi-Fi network, and a connection whose SSID equals
        // the box's. Together they describe the phone as joined to the box.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, onWifi());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(box.getSsid());
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return CLBManager.instance(app());
    }

    /** CLBManager holding the box's state, as MainUI's handshake leaves it. */
    @Override
    protected CLBManager connectBox() throws Exception {
        // The Wi-Fi must be set up first; otherwise the handshake in super.connectBox would run
        // with the phone off the box's network.
        wifiOn();
        return super.connectBox();
    }

    /** The phone joins the box's Wi-Fi and Android tells the app; the screens re-check a second later. */
    private void wifiComesUp() throws Exception {
        final CLBManager m = wifiOn();
        // The number of broadcasts sent before this one, handed to boxAnnounced together with the
        // manager.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        boxAnnounced(m, sent);
        // One second of idle time lets the screens run their delayed re-check.
        idle(1000);
    }

    private MainUI mainUI() throws Exception {
        // Every caller signs up the same number, so the main screen opens signed in.
        signUp("13800070001", "abc123");
        return openMainUISignedIn(null).get();
    }

    /** Clicks a side-menu entry of MainUI and builds the screen it opens. */
    private <T extends Activity> T fromMenu(MainUI main, int button, Class<T> cls) throws Exception {
        main.findViewById(button).performClick();
        return follow(cls);
    }

    /**
     * Collects each adapter item's toString, section headers included. Devices read as name=MAC,
     * so a list with no devices is just the two section titles.
     */
    private static List<String> rows(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.pinnedSectionListView1);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(lv.getAdapter().getItem(i).toString());
        return rows;
    }

    private static void clickRow(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.pinnedSectionListView1);
        // The row view comes from the adapter rather than the list's children, so no layout pass
        // is needed; the position doubles as the id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    @Test
    public void wifiSettingFromSideMenuRenamesTheBox() throws Exception {
        connectBox();
        // The SSID field starts out holding the box's current name.
        WifiPwdSettingActivity w = fromMenu(mainUI(), R.id.btn_menu_setting, WifiPwdSettingActivity.class);
        assertEquals(box.getSsid(), text(w, R.id.et_wifi_name));
        ((TextView) w.findViewById(R.id.et_wifi_name)).setText("Renamed");
        ((TextView) w.findViewById(R.id.et_wifi_pwd)).setText("secret99");
        w.findViewById(R.id.btn_ok).performClick();
        waitForToast("修改盒子信息成功");
        // The box itself records the new SSID and password, and the screen finishes only after the
        // save succeeded.
        assertEquals("Renamed", box.getSsid());
        assertEquals("secret99", box.getPassword());
        assertTrue(w.isFinishing());
    }

    @Test
    public void wifiSettingWithTheBoxGoneAsksToCheckTheConnection() throws Exception {
        connectBox();
        MainUI main = mainUI();
        box.stop(); // the box is gone
        WifiPwdSettingActivity w = fromMenu(main, R.id.btn_menu_setting, WifiPwdSettingActivity.class);
        // With the box stopped, the save fails, a toast asks the user to check the connection, and
        // the screen stays open.
        w.findViewById(R.id.btn_ok).performClick();
        waitForToast("请检查是否连接到盒子");
        assertFalse(w.isFinishing());
    }

    @Test
    public void devicesAreKickedToTheBlacklistAndBack() throws Exception {
        connectBox();
        ConnectedDeviceManageActivity a = start(ConnectedDeviceManageActivity.class, null);
        // Two section titles bracket the devices: the connected section first, then the blacklist
        // section, which is empty for now.
        assertEquals(Arrays.asList("当前已连接设备", "my-phone=AC:12:34:56:78:9A", "my-pad=B0:11:22:33:44:55", "黑名单"), rows(a));
        // Row 1 is the first device, my-phone; confirming the dialog blacklists it.
        clickRow(a, 1);
        press(dialog("是否将该设备踢下线？"), R.id.tv_ok);
        waitFor(() -> box.getBlacklist().size() == 1);
        assertEquals(Arrays.asList("my-pad=B0:11:22:33:44:55"), box.getDevices());

        // Reopened, the list reads: connected section, my-pad, blacklist section, my-phone. Row 3
        // is therefore the blacklisted phone.
        a = start(ConnectedDeviceManageActivity.class, null);
        assertEquals("黑名单", rows(a).get(2));
        assertTrue(rows(a).get(3).startsWith("my-phone"));
        clickRow(a, 3);
        press(dialog("是否将该设备从黑名单中删除？"), R.id.tv_ok);
        waitFor(() -> box.getBlacklist().isEmpty());
    }

    @Test
    public void deviceListEmptiesWhenTheBoxHasGone() throws Exception {
        CLBManager m = connectBox();
        box.stop();
        m.checkBoxWifi(); // the handshake fails
        // Opens a fresh screen on every poll until the list drops to the two section titles alone.
        waitFor(() -> rows(start(ConnectedDeviceManageActivity.class, null)).size() == 2);
        assertFalse(m.isConnectBox());
    }

    @Test
    public void signalStrengthFromTheBox() throws Exception {
        // -95 dBm falls in the band from -90 to -99, which the boundary test below maps to the
        // same level text.
        startBox().setSignal(-95);
        connectBox();
        SignalStrengthActivity a = start(SignalStrengthActivity.class, null);
        assertEquals("中", text(a, R.id.tv_signal_strength));
        assertEquals("已连接", text(a, R.id.tv_connect_state));
        assertEquals("中国联通", text(a, R.id.tv_service_provider));
    }

    @Test
    public void signalLevelBoundaries() throws Exception {
        CLBManager m = connectBox();
        // Pairs sit on each side of every boundary: the level changes between -67 and -68, -89 and
        // -90, -99 and -100, and -109 and -110.
        int[] dbm = {-67, -68, -89, -90, -99, -100, -109, -110};
        String[] level = {"优", "良", "良", "中", "中", "差", "差", "无信号"};
        for (int i = 0; i < dbm.length; i++) {
            box.setSignal(dbm[i]);
            // getBoxInfo refreshes the manager's copy before a new screen reads it. The dBm value
            // is the assertion message, so a failure names its case.
            m.getBoxInfo();
            assertEquals(dbm[i] + " dBm", level[i], text(start(SignalStrengthActivity.class, null), R.id.tv_signal_strength));
        }
    }

    @Test
    public void realTimeSpeedChartsFollowTheBoxCounters() throws Exception {
        CLBManager m = connectBox();
        RealTimeSpeedActivity a = start(RealTimeSpeedActivity.class, null);
        // No counter has moved yet, so the upload speed reads zero.
        assertEquals("当前上传速度：0KB/S", text(a, R.id.txt_upload));
        // Raises the box's counters by 300 KB up and 40 KB down over the manager's last readings.
        box.setCounters(m.getUploadFlow() + 300 * 1024, (long) m.getDownloadFlow() + 40 * 1024);
        m.getBoxInfo(); // as MainUI's heartbeat does behind this screen
        idle(1000);
        // Stripping every non-digit from the label leaves the KB number.
        long upKb = Long.parseLong(text(a, R.id.txt_upload).replaceAll("\\D", ""));
        long downKb = Long.parseLong(text(a, R.id.txt_download).replaceAll("\\D", ""));
        assertTrue(downKb > 0 && upKb > downKb); // 300 KB up, 40 KB down in the same time
        LineChart up = (LineChart) a.findViewById(R.id.line_up);
        // Each chart has two points: the one taken on opening and the one taken after the counters
        // moved.
        assertEquals(2, up.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(2, ((LineChart) a.findViewById(R.id.line_down)).getData().getDataSetByIndex(0).getEntryCount());
        long t = SystemClock.uptimeMillis();
        // The newest point sits near the chart's right edge; tapping there toasts its value.
        float x = up.getWidth() - 10; // the latest point
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("当前速度：" + upKb + ".0kb", latestToast());
    }

    @Test
    public void realTimeSpeedSamplesOncePerSecondOnlyWhileShown() {
        // setup creates, starts and resumes the screen, which takes the first sample.
        ActivityController<RealTimeSpeedActivity> c = Robolectric.buildActivity(RealTimeSpeedActivity.class).setup();
        LineChart down = (LineChart) c.get().findViewById(R.id.line_down);
        c.pause();
        // Three paused seconds must add no samples; idle advances the clock.
        idle(3000);
        c.resume();
        idle(1000);
        assertEquals(3, down.getData().getDataSetByIndex(0).getEntryCount()); // on opening, on return, a second later
    }

    @Test
    public void realTimeFlowShowsItsLayout() {
        // Checks only that the layout inflates with its HeaderPanel.
        RealTimeFlowActivity a = start(RealTimeFlowActivity.class, null);
        assertTrue(a.findViewById(R.id.headerPanel) instanceof HeaderPanel);
    }

    @Test
    public void guideNetStatusOpensTheWifiPickerThenGoesOnToMain() throws Exception {
        GuideUseActivity g = start(GuideUseActivity.class, null);
        // Choosing the existing-router option and pressing next leads to the network status
        // screen, whose intent nextStarted returns.
        g.findViewById(R.id.ihaveroute).performClick();
        g.findViewById(R.id.next).performClick();
        NetStatusActvity ns = start(NetStatusActvity.class, nextStarted());
        assertEquals("连接智树网络", text(ns, R.id.description));
        ns.findViewById(R.id.next).performClick();
        // While the phone is off the box's Wi-Fi, next opens the system Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted().getAction());

        wifiComesUp();
        // After the connectivity broadcast and the re-check, the description quotes the box's SSID
        // and the button changes to finish.
        assertEquals("已连接\"" + box.getSsid() + "\"", text(ns, R.id.description));
        assertEquals("完成", text(ns, R.id.next));
        ns.findViewById(R.id.next).performClick();
        assertEquals(MainUI.class.getName(), started());
        // Finishing goes to MainUI and closes both the status screen and the guide behind it.
        assertTrue(ns.isFinishing() && g.isFinishing());
    }

    @Test
    public void homeHeaderNetStatusOpensTheWifiPicker() throws Exception {
        MainUI main = mainUI();
        // The first page of the main menu's pager holds the header whose right view opens the
        // status screen.
        View page = main.getMainMenuFragment().getPages().get(0).getRoot();
        ((HeaderPanel) page.findViewById(R.id.headerPanel)).getRightView().performClick();
        NetStatusActvity2 ns = start(NetStatusActvity2.class, nextStarted());
        assertEquals("未连接智树网络", text(ns, R.id.description));
        // The second description line is visible only while the phone is not connected.
        assertEquals(View.VISIBLE, ns.findViewById(R.id.description2).getVisibility());
        ns.findViewById(R.id.next).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted().getAction());

        wifiComesUp();
        assertEquals("已连接\"" + box.getSsid() + "\"", text(ns, R.id.description));
        assertEquals(View.GONE, ns.findViewById(R.id.description2).getVisibility());
        // Once connected, the button offers to reset the network, but it still opens the Wi-Fi
        // picker.
        assertEquals("重设网络", text(ns, R.id.next));
        ns.findViewById(R.id.next).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted().getAction());
    }

    @Test
    public void aboutShowsVersionsAndChecksForUpdate() throws Exception {
        connectBox();
        AboutActivity a = fromMenu(mainUI(), R.id.btn_menu_about, AboutActivity.class);
        // The first value is the app's version name; the hardware and firmware versions come from
        // the box.
        assertEquals("1.0", text(a, R.id.txt_version));
        assertEquals("MIP903-V1.0", text(a, R.id.txt_hard_version));
        assertEquals("V2.1.3", text(a, R.id.txt_unmove_version));
        withText(a.getWindow().getDecorView(), "检查更新").performClick();
        // dialog finds the up-to-date message, since the check found nothing newer.
        dialog("亲,您当前版本已是最新版...");
    }

    @Test
    public void trafficNoticeThresholdDrivesTheDashboardReminder() throws Exception {
        CLBManager m = connectBox();
        // The card holds 1000 MB with 500 MB left (a shift by 20 turns MB into bytes), keyed to
        // the box's device id.
        server.addCard(m.getCurrentDeviceId(), 1000L << 20, 500L << 20, "2099-12-31");
        MainUI main = mainUI();
        waitFor(() -> m.getLeftTraffic() > 0); // the dashboard has read the card: 500 MB left, over the default 50
        // 500 MB left is above the default threshold of 50, so no reminder shows.
        assertNull(showing("您当前卡流量剩余"));
        TrafficNoticeActivity t = fromMenu(main, R.id.btn_menu_remind, TrafficNoticeActivity.class);
        assertEquals("50", text(t, R.id.et_notice));
        ((TextView) t.findViewById(R.id.et_notice)).setText("600");
        // The threshold is saved as the string 600. With 500 MB left, now under 600, reopening
        // MainUI brings up the reminder.
        t.findViewById(R.id.btn_ok).performClick();
        assertEquals("600", CLBManager.getNoticeTraffic(app()));
        start(MainUI.class, null);
        dialog("您当前卡流量剩余");
    }

    // error paths with no box
    @Test
    public void withNoBox() throws Exception {
        // No startBox here, so the device list has only its section titles, and the About and
        // signal screens show their not-connected text.
        ConnectedDeviceManageActivity d = start(ConnectedDeviceManageActivity.class, null);
        assertEquals(Arrays.asList("当前已连接设备", "黑名单"), rows(d));
        AboutActivity a = start(AboutActivity.class, null);
        assertEquals("未连接", text(a, R.id.txt_hard_version));
        assertEquals("未连接", text(a, R.id.txt_unmove_version));
        assertEquals("未连接", text(start(SignalStrengthActivity.class, null), R.id.tv_connect_state));
    }

    @Test
    public void emptyDeviceListShowsOnlyTheSections() throws Exception {
        // setDevices with no arguments leaves the box with no connected devices.
        startBox().setDevices();
        connectBox();
        assertEquals(Arrays.asList("当前已连接设备", "黑名单"), rows(start(ConnectedDeviceManageActivity.class, null)));
    }
}
