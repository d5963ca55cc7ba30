/*
 * Drives the traffic-card screens against a stub backend. Each test signs up a new phone number,
 * issues or binds cards on the server, and opens a screen the way the app does: from the person
 * centre, the dashboard, the guide or a direct start. It then waits for the asynchronous replies
 * and checks list rows, dialogs, toasts, started intents and saved preferences. The helpers read
 * list rows as joined texts between the pull header and the load-more footer, find the visible
 * copy of a dashboard view, and drive scanning, pulling and unbinding. Some tests point
 * HttpRequestManager.SERVER at a host that cannot be reached to force failures, then restore it.
 */
package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.fragment.MainContentFragment;
import com.app.chonglangbao.utils.AppUtil;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** The traffic-card screens, each opened from where the app opens it, on cards issued for the run. */
public class TrafficCardTest extends AppTest {
    /**
     * Main screen of the current test, set by mainUI(); dashboard() searches its window, and later
     * asserts read the person centre through it.
     */
    private MainUI ui;
    /**
     * Intent of the last screen opened from the person centre, kept so its result can be handed
     * back to ui with receiveResult.
     */
    private Intent opened;
    /**
     * Each number is 19 digits, the length the manual add screen accepts; BOX is bound after
     * connectBox(), so the list shows it as the card in use.
     */
    static final String C1 = "8986000600000000001", C2 = "8986000600000000002", BOX = "8986011785123456789";

    // ---- helpers ----

    /** Issues each card (2 GB, 0.5 GB used, until 2030-01-01) and binds it through the app. */
    private List<BackendServer.Card> bind(String... iccids) throws Exception {
        // Keeps the server records in argument order so callers can index them, e.g. bind(C1,
        // C2).get(1) is C2's record.
        List<BackendServer.Card> out = new ArrayList<BackendServer.Card>();
        for (String c : iccids) out.add(bindCard(c, null));
        return out;
    }

    /** MainUI once its own sign-ins on opening have answered (till then it has no token to send). */
    private MainUI mainUI() throws Exception {
        // Also stores the screen in ui, so every helper that reads ui needs this call first.
        return ui = openMainUISignedIn(null).get();
    }

    private View dashboard(int id) throws Exception {
        // Waits because the dashboard fills in asynchronously; find() skips hidden copies, so the
        // wait ends only when the view for the current state is visible.
        waitFor(() -> find(ui.getWindow().getDecorView(), id) != null);
        return find(ui.getWindow().getDecorView(), id);
    }

    /** Taps a person-centre entry and builds the screen it starts. */
    private <T extends Activity> T fromPersonCentre(MainUI ui, int entry, Class<T> cls) throws Exception {
        // Switches to the person-centre tab first, since the entry views live there.
        tab(ui, R.id.rb_personCenter);
        ui.findViewById(entry).performClick();
        // follow() builds the screen the click started; its intent is kept in opened for a later
        // receiveResult.
        T screen = follow(cls);
        opened = screen.getIntent();
        return screen;
    }

    private TrafficCardManagerActivity cardManager(int rows) throws Exception {
        TrafficCardManagerActivity tcm = fromPersonCentre(mainUI(), R.id.ll_traffic_manager, TrafficCardManagerActivity.class);
        // Ready when the loading dialog has gone, the row count matches and no row still reads the
        // loading text; e.g. 12 is the box card, its two section headers and nine bound cards.
        waitFor(() -> !dialogOn(tcm) && rows(tcm).size() == rows && !rows(tcm).toString().contains("加载中"));
        return tcm;
    }

    /** Whether a dialog of this screen shows (the list's loading dialog until the list has come). */
    private static boolean dialogOn(Activity a) {
        // Goes through every dialog shown so far in the run and counts only those still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity, so its base context is compared by identity
            // to tell this screen's dialogs from another screen's.
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a) return true;
        }
        return false;
    }

    /** Visible texts of the list's rows (pull header and load-more footer left out). */
    private static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        // Adapter position 0 is the pull header and the last position is the footer, so for 12
        // rows the adapter counts 14 and k runs 1 to 12; each row is built with a null
        // convertView.
        for (int k = 1; k < lv.getAdapter().getCount() - 1; k++) {
            out.add(texts(lv.getAdapter().getView(k, null, lv)));
        }
        return out;
    }

    /** Taps list row k (0 = first row under the pull header). */
    private static void tapRow(Activity a, int k) {
        ListView lv = a.findViewById(R.id.listView);
        // Shifts k by one past the pull header: tapRow(a, 1) clicks adapter position 2, the second
        // data row.
        lv.performItemClick(lv.getAdapter().getView(k + 1, null, lv), k + 1, 0);
    }

    /** The view with this id that is not hidden (the dashboard has one view per box state). */
    private static View find(View v, int id) {
        // A hidden view hides its whole subtree, so a copy of id under a GONE or INVISIBLE parent
        // is never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        // Searches depth first, children in order; the first visible match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    /** Runs the scanner stand-in started from the screen and hands its result back. */
    private static void scan(Activity from, Intent result) throws Exception {
        // Set before the tap so the scanner screen, once started, returns this intent; null stands
        // for a scan that returns no result.
        CaptureActivity.setScanResult(result);
        from.findViewById(R.id.btn_gotoScan).performClick();
        Intent i = nextStarted();
        assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
        // Built by hand because Robolectric only records launches; its result code and intent are
        // then passed to the calling screen.
        Activity cap = start(CaptureActivity.class, i);
        shadowOf(from).receiveResult(i, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
    }

    private static Intent cardIntent(Class<?> cls, String entry) {
        // Screens receive the card as a one-element "card_list" string-array extra, the same form
        // assertCard checks.
        return new Intent(app(), cls).putStringArrayListExtra("card_list", new ArrayList<String>(Arrays.asList(entry)));
    }

    private static void assertCard(Intent i, Class<?> cls, String entry) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList(entry), i.getStringArrayListExtra("card_list"));
    }

    private static String mainCard() {
        // The main card as the app saved it in the "mainssid" preferences; the empty default means
        // none was chosen.
        return app().getSharedPreferences("mainssid", Context.MODE_PRIVATE).getString("mainssid", "");
    }

    private static void pull(View lv) {
        // One drag at a single timestamp: down at y 0, then move and up at y 600, which pulls the
        // list down to trigger a refresh.
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** Unbinds the cards through the app, as if from another screen. */
    private static void unbind(String... iccids) throws Exception {
        final boolean[] done = new boolean[1];
        // done[0] takes the callback's success flag, so a failed unbind leaves it false and the
        // wait never succeeds.
        CLBManager.unBindIccid(app(), new ArrayList<String>(Arrays.asList(iccids)), (ok, r, e) -> done[0] = ok);
        waitFor(() -> done[0]);
    }

    /** Opens the manual add screen from the not-connected dashboard and submits the typed ICCID. */
    private ManualAddCardActivity typeIccid(String typed) throws Exception {
        mainUI();
        dashboard(R.id.btn_manual_query).performClick();
        Intent i = nextStarted();
        // The dashboard's manual query opens the add screen with mode 2, the same extra the
        // guide's path sends.
        assertEquals(2, i.getIntExtra("mode", 0));
        ManualAddCardActivity maca = start(ManualAddCardActivity.class, i);
        // null leaves the field empty and submits nothing, for tests that drive the screen
        // themselves, such as scanning.
        if (typed != null) {
            ((EditText) maca.findViewById(R.id.edit_cardNum)).setText(typed);
            maca.findViewById(R.id.btn_add).performClick();
        }
        return maca;
    }

    // ---- tests ----

    @Test
    public void cardListShowsBoxCardThenPagedBoundCardsWithRemainingTraffic() throws Exception {
        signUp("13800060001", "pw123456");
        connectBox();
        bind(BOX);
        String[] cards = new String[11];
        // Eleven 19-digit numbers, 17 fixed digits plus 10 to 20: cards[0] ends in 110 and
        // cards[10] in 120.
        for (int i = 0; i < 11; i++) cards[i] = "89860006000000001" + (10 + i);
        List<BackendServer.Card> issued = bind(cards);
        // the first page holds the box's card and 9 more
        TrafficCardManagerActivity tcm = cardManager(12);
        List<String> rows = rows(tcm);
        // Row 0 is the in-use header, row 1 the box card, row 2 the history header, then the bound
        // cards; each row is its texts joined with bars.
        assertEquals("正在使用(未连接设备时，默认在首页显示此设备信息)|", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith(BOX + "|有效期:2030-01-01|"));
        assertEquals("历史记录|", rows.get(2));
        // Remaining traffic is 2 GB minus 0.5 GB used, shown as 1.5GB.
        assertEquals(cards[0] + "|有效期:2030-01-01|1.5GB|", rows.get(3));
        // cards[0] to cards[8] fill the page, so cards[9] waits for the next one.
        assertFalse(rows.toString().contains(cards[9]));
        // load more: the footer asks for the next 10
        ListView lv = tcm.findViewById(R.id.listView);
        ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0).performClick();
        // Two more rows, cards[9] and cards[10], bring the count to 14.
        waitFor(() -> rows(tcm).size() == 14 && !rows(tcm).toString().contains("加载中"));
        assertEquals(cards[10] + "|有效期:2030-01-01|1.5GB|", rows(tcm).get(13));
        // pull to refresh: the first page again, as the server now has it
        issued.get(0).alias = "Home";
        // The alias changed only on the server record, so it can reach the row only through the
        // reload this pull starts; the list shrinks back to the first page of 12.
        pull(lv);
        waitFor(() -> rows(tcm).size() == 12 && rows(tcm).get(3).equals(cards[0] + "|Home|有效期:2030-01-01|1.5GB|"));
    }

    @Test
    public void lookupResultsLandOnTheirOwnRowsWithoutBox() throws Exception {
        signUp("13800060002", "pw123456");
        // C2 uses 1.5 GB of 2 GB, leaving 500MB, so each row must show its own card's lookup and
        // not its neighbour's.
        bind(C1, C2).get(1).usedFlux = 1500000000L;
        // Without a box there is no in-use section: the history header and two cards make 3 rows.
        TrafficCardManagerActivity tcm = cardManager(3);
        assertEquals(Arrays.asList("历史记录|", C1 + "|有效期:2030-01-01|1.5GB|", C2 + "|有效期:2030-01-01|500MB|"), rows(tcm));
    }

    @Test
    public void unbindSelectedCardsRemovesTheirRows() throws Exception {
        signUp("13800060003", "pw123456");
        bind(C1, C2);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick(); // 编辑
        // Row 1 is C1, so the confirm dialog counts one card.
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_delete).performClick();
        press(dialog("确认要删除所选的1张卡吗？"), R.id.tv_ok);
        // The rows drop from 3 to 2 only once the server has answered.
        waitFor(() -> rows(tcm).size() == 2);
        assertEquals(Arrays.asList("历史记录|", C2 + "|有效期:2030-01-01|1.5GB|"), rows(tcm));
        waitForToast("恭喜,删除成功");
        // the server no longer lists it: a refresh shows the same rows
        ListView lv = tcm.findViewById(R.id.listView);
        pull(lv);
        // The header shows its idle text again once the refresh has finished, so the row count
        // then reflects the server.
        waitFor(() -> texts(lv.getAdapter().getView(0, null, lv)).equals("下拉刷新|"));
        assertEquals(2, rows(tcm).size());
    }

    @Test
    public void cardListComesBackAfterAFailedLoadEvenWithNoCardLeft() throws Exception {
        signUp("13800060018", "pw123456");
        bind(C1);
        // Built directly rather than through MainUI, so the controller can pause and resume it
        // later.
        ActivityController<TrafficCardManagerActivity> c = Robolectric.buildActivity(TrafficCardManagerActivity.class).setup();
        TrafficCardManagerActivity tcm = c.get();
        ListView lv = tcm.findViewById(R.id.listView);
        // The footer view is captured once; its button and text are read again after the reload.
        View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        waitFor(() -> rows(tcm).size() == 2 && !rows(tcm).toString().contains("加载中"));
        unbind(C1);
        HttpRequestManager.SERVER = "http://nohost.invalid"; // no network: loading more fails
        ((ViewGroup) footer).getChildAt(0).performClick();
        // With no card left and the load failing, the screen switches to its no-data page.
        waitFor(() -> tcm.findViewById(R.id.rl_no_order).getVisibility() == View.VISIBLE);
        HttpRequestManager.SERVER = "http://127.0.0.1:" + server.getPort();
        // Pausing and resuming with the server restored makes the screen load again: the list
        // returns with only its history header, and the footer offers loading more.
        c.pause().resume();
        waitFor(() -> lv.getVisibility() == View.VISIBLE && rows(tcm).equals(Arrays.asList("历史记录|")) && texts(footer).equals("加载更多|"));
    }

    @Test
    public void boxCardListedLikeAnyOtherOffTheBoxWifi() throws Exception {
        signUp("13800060019", "pw123456");
        CLBManager m = connectBox();
        bind(BOX, C1);
        // the phone leaves the box's Wi-Fi: the app still holds the box's ICCID
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast tells the app the network changed; idle() lets its receiver run before
        // isConnectBox is checked.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(m.isConnectBox());
        // Started directly: the box card now sits under the history header with its remaining
        // traffic, and there is no in-use row.
        TrafficCardManagerActivity tcm = start(TrafficCardManagerActivity.class, null);
        waitFor(() -> rows(tcm).size() == 3 && !rows(tcm).toString().contains("加载中"));
        assertEquals(Arrays.asList("历史记录|", BOX + "|有效期:2030-01-01|1.5GB|", C1 + "|有效期:2030-01-01|1.5GB|"), rows(tcm));
    }

    @Test
    public void selectAllSelectsEveryCardEachTimeEditModeOpens() throws Exception {
        signUp("13800060016", "pw123456");
        bind(C1, C2);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick(); // 编辑
        tcm.mHeaderPanel.getLeftTextView().performClick(); // 全选
        tcm.mHeaderPanel.getRightView().performClick(); // 完成
        // The second select-all must list each card once, in list order, with nothing carried over
        // from the first round.
        tcm.mHeaderPanel.getRightView().performClick();
        tcm.mHeaderPanel.getLeftTextView().performClick();
        assertEquals(Arrays.asList(C1, C2), tcm.selectedCardList);
    }

    @Test
    public void renameUpdatesRowAndDashboard() throws Exception {
        signUp("13800060004", "pw123456");
        List<BackendServer.Card> issued = bind(C1, C2);
        // C1 is the main card, so its alias also shows in the person centre and on the dashboard.
        setMainCard(C1);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick();
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_reset_name).performClick();
        Dialog rename = dialog("流量卡重命名");
        ((EditText) rename.findViewById(R.id.dialog_et)).setText("Work");
        press(rename, R.id.tv_ok);
        waitForToast("添加成功");
        assertEquals(C1 + "|Work|有效期:2030-01-01|1.5GB|", rows(tcm).get(1));
        // The server record holds the alias, so the rename went through the backend.
        assertEquals("Work", issued.get(0).alias);
        // the main card's alias, in the person centre and on the dashboard
        TextView mainCard = ui.findViewById(R.id.tv_main_card_state);
        // The person centre shows the main card as the number followed by the alias in brackets.
        waitFor(() -> mainCard.getText().toString().equals(C1 + "(Work)"));
        waitFor(() -> ((TextView) dashboard(R.id.tv_alias)).getText().toString().equals("Work"));
        // with no network the rename says it failed
        HttpRequestManager.SERVER = "http://nohost.invalid";
        tcm.findViewById(R.id.btn_reset_name).performClick();
        rename = dialog("流量卡重命名");
        ((EditText) rename.findViewById(R.id.dialog_et)).setText("Home");
        press(rename, R.id.tv_ok);
        waitForToast("别名添加不成功");
    }

    @Test
    public void editRefusesCardInUseAndOverlongAlias() throws Exception {
        signUp("13800060005", "pw123456");
        connectBox();
        BackendServer.Card boxCard = bind(BOX).get(0);
        TrafficCardManagerActivity tcm = cardManager(3);
        tcm.mHeaderPanel.getRightView().performClick();
        // Row 1 is the box card, which is in use while the box is connected.
        tapRow(tcm, 1);
        tcm.findViewById(R.id.btn_delete).performClick();
        // Refused on the phone: a toast and no confirm dialog.
        assertEquals("不能删除正在使用的设备", latestToast());
        assertFalse(dialogOn(tcm));
        tcm.findViewById(R.id.btn_reset_name).performClick();
        Dialog rename = dialog("流量卡重命名");
        ((EditText) rename.findViewById(R.id.dialog_et)).setText("0123456789abcdef");
        // A 16-character alias is refused before any request is sent.
        press(rename, R.id.tv_ok);
        assertEquals("别名长度过长", latestToast());
        // Gives any stray request time to land before checking that the server alias is still
        // empty.
        Thread.sleep(500);
        idle();
        assertEquals("", boxCard.alias);
    }

    @Test
    public void cardDetailShowsTrafficActivatesSetsMainCardAndOpensRecharge() throws Exception {
        signUp("13800060006", "pw123456");
        BackendServer.Card c1 = bind(C1, C2).get(0);
        // needActive makes the detail screen offer activation as it opens.
        c1.needActive = true;
        setMainCard(C2);
        TrafficCardManagerActivity tcm = cardManager(3);
        tapRow(tcm, 1);
        Intent i = nextStarted();
        // Tapping a row opens the detail screen with that one card.
        assertCard(i, CardDetailActivity.class, C1);
        CardDetailActivity cd;
        synchronized (server) { // as on Android, the screen is laid out (its switch readied) before any reply is handled
            cd = start(CardDetailActivity.class, i);
            idle();
        }
        // Activation is confirmed first; the server flag clears once the success toast appears.
        press(dialog("检测到您当前的流量卡尚未激活，是否激活?"), R.id.tv_ok);
        waitForToast("恭喜！激活成功...");
        assertFalse(c1.needActive);
        TextView msg = cd.findViewById(R.id.msg);
        waitFor(() -> msg.getText().length() > 0);
        // Lets the traffic text and the progress bar settle before they are read.
        idle(3000);
        assertEquals("全国流量 1.5GB/2GB (有效期至2030-01-01)", msg.getText().toString());
        // 1.5 of 2 GB is 75 per cent.
        assertTrue(((ProgressBar) cd.findViewById(R.id.pb)).getProgress() >= 75);
        // set as main card: the switch asks first
        cd.findViewById(R.id.switch_main_card).performClick();
        // The confirm dialog names the current main card, C2; after OK the preference holds C1 and
        // the screen sets result code 222.
        press(dialog("您已有主卡:\n" + C2), R.id.tv_ok);
        assertEquals(C1, mainCard());
        assertEquals(222, shadowOf(cd).getResultCode());
        cd.findViewById(R.id.btn_recharge).performClick();
        // The recharge screen receives the same one-card extra.
        assertCard(nextStarted(), RechargeH5Activity.class, C1);
    }

    @Test
    public void combinedDialogActivatesOnlyWithItsSwitchOn() throws Exception {
        signUp("13800060007", "pw123456");
        BackendServer.Card c1 = bind(C1).get(0);
        // With both flags set, the detail screen shows one combined dialog instead of two.
        c1.needActive = c1.needVerify = true;
        Intent i = cardIntent(CardDetailActivity.class, C1);
        start(CardDetailActivity.class, i);
        Dialog both = dialog("检测到您当前的流量卡尚未激活且未实名认证");
        assertTrue(texts(both.getWindow().getDecorView()).contains("默认激活流量卡"));
        // Turning the switch off changes the dialog's text to a confirmation that activation is
        // skipped.
        press(both, R.id.switch_main_card);
        assertTrue(texts(both.getWindow().getDecorView()).contains("您确定暂不激活卡吗？"));
        press(both, R.id.tv_cancel);
        // Waits, then checks that cancelling neither activated the card nor started any screen.
        Thread.sleep(1000);
        idle();
        assertTrue(c1.needActive);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // switch left on, "前往认证": activated, and on to real-name verification
        start(CardDetailActivity.class, i);
        // A new detail screen, with the switch left at its default, on.
        press(dialog("默认激活流量卡"), R.id.tv_ok);
        assertEquals(RealNameActivity.class.getName(), started());
        // Activation is awaited after the start is seen, since its reply can come later.
        waitFor(() -> !c1.needActive);
    }

    @Test
    public void mainCardChosenFromPersonCentreRefreshesDashboard() throws Exception {
        signUp("13800060008", "pw123456");
        bind(C1, C2);
        setMainCard(C1);
        MainCardSettingActivity mcs = fromPersonCentre(mainUI(), R.id.ll_main_card_set, MainCardSettingActivity.class);
        waitFor(() -> rows(mcs).size() == 3);
        // Row 0 is a prompt, followed by one row per bound card.
        assertEquals(Arrays.asList("请将下面的一张卡设置为主卡|", C1 + "|", C2 + "|"), rows(mcs));
        // the header row is no card: tapping it keeps the choice
        tapRow(mcs, 0);
        mcs.findViewById(R.id.tv_ok).performClick();
        // The dialog still names C1, the current main card; cancelling changes nothing.
        press(dialog("是否将:\n" + C1), R.id.tv_cancel);
        // Row 2 is C2.
        tapRow(mcs, 2);
        mcs.findViewById(R.id.tv_ok).performClick();
        press(dialog("是否将:\n" + C2), R.id.tv_ok);
        assertEquals(C2, mainCard());
        assertEquals("设置主卡成功", latestToast());
        // Choosing a card sets the preference, shows a toast and closes the screen.
        assertTrue(mcs.isFinishing());
        // Hands the result back to MainUI as the person-centre launch would; MainUI then switches
        // to the first page and the dashboard shows C2.
        shadowOf(ui).receiveResult(opened, shadowOf(mcs).getResultCode(), null);
        assertEquals(0, MainContentFragment.getViewPager().getCurrentItem());
        waitFor(() -> texts(ui.getWindow().getDecorView()).contains("卡号 " + C2));
    }

    @Test
    public void mainCardListFollowsTheServerOnReturn() throws Exception {
        signUp("13800060020", "pw123456");
        bind(C1, C2);
        String up = HttpRequestManager.SERVER;
        HttpRequestManager.SERVER = "http://nohost.invalid"; // no network
        ActivityController<MainCardSettingActivity> c = Robolectric.buildActivity(MainCardSettingActivity.class).setup();
        MainCardSettingActivity mcs = c.get();
        // With no network the list load fails, and a toast says so.
        waitForToast("抱歉，已无更多历史记录");
        HttpRequestManager.SERVER = up;
        // Returning to the screen reloads the list once the server is back.
        c.pause().resume();
        waitFor(() -> mcs.findViewById(R.id.listView).getVisibility() == View.VISIBLE && rows(mcs).size() == 3);
        // both cards unbound elsewhere: on return the list holds the header alone
        unbind(C1, C2);
        c.pause().resume();
        // An empty answer gives a different toast from the failure, and the list keeps only its
        // prompt row.
        waitForToast("抱歉，暂无更多历史记录");
        assertEquals(Arrays.asList("请将下面的一张卡设置为主卡|"), rows(mcs));
    }

    @Test
    public void mainCardChoiceWithNoCardOnlyCloses() throws Exception {
        signUp("13800060017", "pw123456");
        MainCardSettingActivity mcs = fromPersonCentre(mainUI(), R.id.ll_main_card_set, MainCardSettingActivity.class);
        // Only the prompt row, no card.
        waitFor(() -> !dialogOn(mcs) && rows(mcs).size() == 1);
        // OK with nothing chosen closes the screen without asking and leaves no main card.
        mcs.findViewById(R.id.tv_ok).performClick();
        assertTrue(mcs.isFinishing());
        assertNull(showing("是否将"));
        assertEquals("", mainCard());
    }

    @Test
    public void typedIccidBindsAndOpensCardDetail() throws Exception {
        signUp("13800060009", "pw123456");
        // The card exists on the server with alias Car but is not bound to the account; typing its
        // number binds it.
        server.addCard(C1, 2000000000L, 500000000L, "2030-01-01").alias = "Car";
        ManualAddCardActivity maca = typeIccid(C1 + "0"); // 20 digits: the first 19 count
        Intent i = nextStarted();
        assertCard(i, CardDetailActivity.class, C1);
        assertTrue(maca.isFinishing());
        // The accepted number is saved under ManuLastIccId.
        assertEquals(C1, AppUtil.getPreferences(app()).getString("ManuLastIccId", ""));
        // the detail screen gets the bound card's alias through its own callback
        start(CardDetailActivity.class, i);
        // dataChangedAlias is a static field the detail screen fills from its callback; its ending
        // shows that the alias arrived.
        waitFor(() -> CardDetailActivity.dataChangedAlias.toString().endsWith("Car"));
    }

    @Test
    public void typedIccidOfWrongLengthOrUnknownIsRefused() throws Exception {
        signUp("13800060010", "pw123456");
        ManualAddCardActivity maca = typeIccid("898600060000000001"); // 18
        assertEquals("亲，您输入卡号长度不正确，请再次输入...", latestToast());
        // Reset so that the second length error is a new toast and not the one left from the
        // first.
        ShadowToast.reset();
        ((EditText) maca.findViewById(R.id.edit_cardNum)).setText(C1 + "01"); // 21
        maca.findViewById(R.id.btn_add).performClick();
        assertEquals("亲，您输入卡号长度不正确，请再次输入...", latestToast());
        ((EditText) maca.findViewById(R.id.edit_cardNum)).setText(C1); // never issued: 21304
        maca.findViewById(R.id.btn_add).performClick();
        waitForToast("无效的ICCID.请核实...");
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertFalse(maca.isFinishing());
        // a page that is no reply (as a Wi-Fi portal answers), then no server at all: each is told
        HttpRequestManager.SERVER += "/discover/list2?";
        maca.findViewById(R.id.btn_add).performClick();
        waitForToast("抱歉查询信息失败!");
        // With the server stopped, the request fails outright and a timeout message is shown; no
        // screen starts in either case.
        server.stop();
        maca.findViewById(R.id.btn_add).performClick();
        waitForToast("网络连接超时，请确认网络后重试...");
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void scanStartsTheReturnedIntentOrNothing() throws Exception {
        signUp("13800060011", "pw123456");
        ManualAddCardActivity maca = typeIccid(null);
        // A scan with no result starts nothing and keeps the add screen open.
        scan(maca, null);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertFalse(maca.isFinishing());
        // A result intent is started as returned, and the add screen finishes.
        scan(maca, cardIntent(CardDetailActivity.class, C1));
        assertCard(nextStarted(), CardDetailActivity.class, C1);
        assertTrue(maca.isFinishing());
    }

    @Test
    public void guideBindsACardOrChecksTheRouterOrSkips() throws Exception {
        signUp("13800060012", "pw123456");
        server.addCard(C1, 2000000000L, 500000000L, "2030-01-01");
        // The splash runs first so the guide is opened with the intent the splash started.
        start(SplashActivity.class, null);
        GuideUseActivity guide = start(GuideUseActivity.class, nextStarted());
        // ihaveroute followed by next goes to the network status screen.
        guide.findViewById(R.id.ihaveroute).performClick();
        guide.findViewById(R.id.next).performClick();
        assertEquals(NetStatusActvity.class.getName(), started());
        // ihavecard followed by next goes to the guide's add screen with mode 2.
        guide.findViewById(R.id.ihavecard).performClick();
        guide.findViewById(R.id.next).performClick();
        Intent i = nextStarted();
        assertEquals(2, i.getIntExtra("mode", 0));
        GuideManualAddCardActivity add = start(GuideManualAddCardActivity.class, i);
        ((EditText) add.findViewById(R.id.edit_cardNum)).setText(C1);
        add.findViewById(R.id.btn_add).performClick();
        i = nextStarted();
        assertCard(i, CardDetailActivity.class, C1);
        // from_where marks the detail as opened from the guide; with no main card yet, the bound
        // card becomes the main card.
        assertTrue(i.getBooleanExtra("from_where", false));
        assertEquals(C1, mainCard());
        // Skipping opens MainUI and closes the guide.
        guide.findViewById(R.id.jump_over).performClick();
        assertEquals(MainUI.class.getName(), started());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideScanOpensGuideDetailWithTheCard() throws Exception {
        signUp("13800060013", "pw123456");
        server.addCard(C1, 2000000000L, 500000000L, "2030-01-01");
        // The guide is started directly; next with no option picked goes to the add screen.
        GuideUseActivity guide = start(GuideUseActivity.class, null);
        guide.findViewById(R.id.next).performClick();
        GuideManualAddCardActivity add = start(GuideManualAddCardActivity.class, nextStarted());
        // The scan returns a CardDetailActivity intent, yet the guide screen starts
        // GuideCardDetailActivity with the same card.
        scan(add, cardIntent(CardDetailActivity.class, C1));
        Intent i = nextStarted();
        assertCard(i, GuideCardDetailActivity.class, C1);
        GuideCardDetailActivity detail = start(GuideCardDetailActivity.class, i);
        // The label has two spaces between the prefix and the number.
        assertEquals("卡号  " + C1, ((TextView) detail.findViewById(R.id.iccid)).getText().toString());
        TextView msg = detail.findViewById(R.id.msg);
        waitFor(() -> msg.getText().toString().startsWith("全国流量 "));
        // a scanned second card made the main card, the main screen never opened
        setMainCard(C2);
        MainUI.personCenter = null;
        synchronized (server) { // laid out before any reply, as on Android
            detail = start(GuideCardDetailActivity.class, i);
            idle();
        }
        detail.findViewById(R.id.switch_main_card).performClick();
        // This screen's confirm text differs from CardDetailActivity's and names C2.
        press(dialog("您已经有主卡:" + C2), R.id.tv_ok);
        assertEquals(C1, mainCard());
        assertEquals(222, shadowOf(detail).getResultCode());
    }

    @Test
    public void dailyFlowListsDaysAndChartsConsecutiveDays() throws Exception {
        signUp("13800060014", "pw123456");
        bind(C1);
        // Three consecutive days of 5 MB, 12 MB and 2.5 MB.
        server.addDailyFlux(C1, "2024-03-01", 5000000L);
        server.addDailyFlux(C1, "2024-03-02", 12000000L);
        server.addDailyFlux(C1, "2024-03-03", 2500000L);
        setMainCard(C1);
        mainUI();
        dashboard(R.id.view_flow_used).performClick();
        Intent i = nextStarted();
        assertEquals(FlowDetailActivity.class.getName(), i.getComponent().getClassName());
        FlowDetailActivity fd = start(FlowDetailActivity.class, i);
        ListView lv = fd.findViewById(R.id.lv_flow_detail);
        // One list item per day.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        List<String> days = new ArrayList<String>();
        for (int k = 0; k < 3; k++) days.add(texts(lv.getAdapter().getView(k, null, lv)));
        // Newest day first, sizes in whole M, so 2.5 MB shows as 2M.
        assertEquals(Arrays.asList("2024年03月03日|2M|", "2024年03月02日|12M|", "2024年03月01日|5M|"), days);
        // The chart adapter holds 2 items for the three days.
        assertEquals(2, ((RecyclerView) fd.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void emptyCardListAndEmptyDailyFlowShowNoDataPages() throws Exception {
        signUp("13800060015", "pw123456");
        // The card exists on the server and is set as the main card on the phone, but it is never
        // bound to the account.
        server.addCard(C1, 2000000000L, 500000000L, "2030-01-01");
        setMainCard(C1);
        TrafficCardManagerActivity tcm = fromPersonCentre(mainUI(), R.id.ll_traffic_manager, TrafficCardManagerActivity.class);
        // No bound card: the list is hidden and the no-data page is shown.
        waitFor(() -> tcm.findViewById(R.id.rl_no_order).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tcm.findViewById(R.id.listView).getVisibility());
        dashboard(R.id.view_flow_used).performClick();
        FlowDetailActivity fd = start(FlowDetailActivity.class, nextStarted());
        // There are no daily records either, so the flow screen's root is hidden behind its
        // no-data page.
        waitFor(() -> fd.findViewById(R.id.rl_no_order).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fd.findViewById(R.id.ll_root).getVisibility());
    }
}
