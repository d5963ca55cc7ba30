package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.fragment.MainContentFragment;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** Issue 6: the traffic-card screens, each opened from where the app opens it, on cards issued for the run. */
public class TrafficCardTest extends AppTest {
    private MainUI ui;
    static final String C1 = "8986000600000000001", C2 = "8986000600000000002", BOX = "8986011785123456789";

    @Before
    public void boxManagerOnThisApp() {
        CLBManager.instance(app()); // before a thread left by the previous test makes it on that test's app
    }

    @After
    public void resetScanner() {
        CaptureActivity.setScanResult(null);
    }

    // ---- helpers ----

    /** Issues each card (2 GB, 0.5 GB used, until 2030-01-01) and binds it through the app. */
    private List<BackendServer.Card> bind(String... iccids) throws Exception {
        List<BackendServer.Card> out = new ArrayList<BackendServer.Card>();
        for (String c : iccids) {
            out.add(server.addCard(c, 2000000000L, 500000000L, "2030-01-01"));
            final boolean[] ok = new boolean[1];
            CLBManager.bindIccid(app(), c, null, (s, r, t) -> ok[0] = s);
            waitFor(() -> ok[0]);
        }
        return out;
    }

    /** The phone on the box's Wi-Fi (the box waits while another run holds its fixed port). */
    private void connectBox() throws Exception {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        for (int i = 0; box == null; i++) {
            try {
                startBox();
            } catch (java.net.BindException e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
        CLBManager.instance(app()).checkBoxWifi();
        waitFor(() -> CLBManager.instance(app()).isConnectBox() && !CLBManager.instance(app()).getCurrentDeviceId().isEmpty());
    }

    /** MainUI as Android shows it: the sticky connectivity broadcast reaches its receiver on registering. */
    private MainUI mainUI() throws Exception {
        ui = start(MainUI.class, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> MainUI.getPersonCenter() != null);
        return ui;
    }

    /** Taps a person-centre entry and builds the screen it starts. */
    private <T extends Activity> T fromPersonCentre(MainUI ui, int entry, Class<T> cls) throws Exception {
        ui.findViewById(R.id.rb_personCenter).performClick();
        idle();
        ui.findViewById(entry).performClick();
        Intent i = nextStarted();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    private TrafficCardManagerActivity cardManager(int rows) throws Exception {
        TrafficCardManagerActivity tcm = fromPersonCentre(mainUI(), R.id.ll_traffic_manager, TrafficCardManagerActivity.class);
        try {
        waitFor(() -> rows(tcm).size() == rows && !rows(tcm).toString().contains("加载中"));
        } catch (AssertionError e) { throw new AssertionError("ROWS " + rows(tcm) + " " + CLBManager.instance(app()).isConnectBox()); }
        return tcm;
    }

    /** Visible texts of the list's rows (pull header and load-more footer left out). */
    private static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        for (int k = 1; k < lv.getAdapter().getCount() - 1; k++) {
            out.add(texts(lv.getAdapter().getView(k, null, lv)));
        }
        return out;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Taps list row k (0 = first row under the pull header). */
    private static void tapRow(Activity a, int k) {
        ListView lv = a.findViewById(R.id.listView);
        lv.performItemClick(lv.getAdapter().getView(k + 1, null, lv), k + 1, 0);
    }

    private static void dialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String started() {
        Intent i = shadowOf(app()).peekNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static String mainCard() {
        return app().getSharedPreferences("mainssid", 0).getString("mainssid", "");
    }

    private static void setMainCard(String iccid) {
        app().getSharedPreferences("mainssid", 0).edit().putString("mainssid", iccid).commit();
    }

    private static void pull(View lv) {
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** Opens the manual add screen from the not-connected dashboard and submits the typed ICCID. */
    private ManualAddCardActivity typeIccid(String typed) throws Exception {
        MainUI ui = mainUI();
        waitFor(() -> ui.findViewById(R.id.btn_manual_query) != null && ui.findViewById(R.id.btn_manual_query).isShown());
        ui.findViewById(R.id.btn_manual_query).performClick();
        Intent i = nextStarted();
        assertEquals(2, i.getIntExtra("mode", 0));
        ManualAddCardActivity maca = start(ManualAddCardActivity.class, i);
        if (typed != null) {
            ((EditText) maca.findViewById(R.id.edit_cardNum)).setText(typed);
            maca.findViewById(R.id.btn_add).performClick();
        }
        return maca;
    }

    // ---- jobs ----

    @Test
    public void cardListShowsBoxCardThenPagedBoundCardsWithRemainingTraffic() throws Exception {
        signUp("13800060001", "pw123456");
        connectBox();
        bind(BOX);
        String[] cards = new String[11];
        for (int i = 0; i < 11; i++) cards[i] = "89860006000000001" + (10 + i);
        List<BackendServer.Card> issued = bind(cards);
        // the first page holds the box's card and 9 more
        TrafficCardManagerActivity tcm = cardManager(12);
        List<String> rows = rows(tcm);
        assertEquals("正在使用(未连接设备时，默认在首页显示此设备信息)|", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith(BOX + "|有效期:2030-01-01|"));
        assertEquals("历史记录|", rows.get(2));
        assertEquals(cards[0] + "|有效期:2030-01-01|1.5GB|", rows.get(3));
        assertFalse(rows.toString().contains(cards[9]));
        // load more: the footer asks for the next 10
        ListView lv = tcm.findViewById(R.id.listView);
        ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0).performClick();
        waitFor(() -> rows(tcm).size() == 14 && !rows(tcm).toString().contains("加载中"));
        assertEquals(cards[10] + "|有效期:2030-01-01|1.5GB|", rows(tcm).get(13));
        // pull to refresh: the first page again, as the server now has it
        issued.get(0).alias = "Home";
        pull(lv);
        waitFor(() -> rows(tcm).size() == 12 && rows(tcm).get(3).equals(cards[0] + "|Home|有效期:2030-01-01|1.5GB|"));
    }

    @Test
    public void lookupResultsLandOnTheirOwnRowsWithoutBox() throws Exception {
        signUp("13800060002", "pw123456");
        bind(C1, C2).get(1).usedFlux = 1500000000L;
        TrafficCardManagerActivity tcm = cardManager(3);
        assertEquals(Arrays.asList("历史记录|", C1 + "|有效期:2030-01-01|1.5GB|", C2 + "|有效期:2030-01-01|500MB|"), rows(tcm));
    }

    @Test
    public void unbindSelectedCardsRemovesTheirRows() throws Exception {
        signUp("13800060003", "pw123456");
        bind(C1, C2);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick(); // 编辑
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_delete).performClick();
        assertTrue(dialogText(), dialogText().contains("确认要删除所选的1张卡吗？"));
        dialogButton(R.id.tv_ok);
        waitFor(() -> rows(tcm).size() == 2);
        assertEquals(Arrays.asList("历史记录|", C2 + "|有效期:2030-01-01|1.5GB|"), rows(tcm));
        assertEquals("恭喜,删除成功", toast());
        // the server no longer lists it: a refresh shows the same rows
        ListView lv = tcm.findViewById(R.id.listView);
        pull(lv);
        waitFor(() -> texts(lv.getAdapter().getView(0, null, lv)).equals("下拉刷新|"));
        assertEquals(2, rows(tcm).size());
    }

    @Test
    public void renameUpdatesRowAndDashboard() throws Exception {
        signUp("13800060004", "pw123456");
        List<BackendServer.Card> issued = bind(C1, C2);
        setMainCard(C1);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick();
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_reset_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_et)).setText("Work");
        dialogButton(R.id.tv_ok);
        waitFor(() -> "添加成功".equals(toast()));
        assertEquals(C1 + "|Work|有效期:2030-01-01|1.5GB|", rows(tcm).get(1));
        assertEquals("Work", issued.get(0).alias);
        TextView mainCard = ui.findViewById(R.id.tv_main_card_state);
        waitFor(() -> mainCard.getText().toString().equals(C1 + "(Work)"));
    }

    @Test
    public void editRefusesCardInUseAndOverlongAlias() throws Exception {
        signUp("13800060005", "pw123456");
        BackendServer.Card boxCard = server.addCard(BOX, 3000000000L, 1000000000L, "2029-05-05");
        connectBox();
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick();
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_delete).performClick();
        assertEquals("不能删除正在使用的设备", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tcm.findViewById(R.id.btn_reset_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_et)).setText("0123456789abcdef");
        dialogButton(R.id.tv_ok);
        assertEquals("别名长度过长", toast());
        Thread.sleep(500);
        idle();
        assertEquals("", boxCard.alias);
    }
}
