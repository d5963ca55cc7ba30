/*
 * Shared base for the app's Robolectric tests. Before each test it clears the app's static
 * singletons by reflection, rebuilds CLBManager on the current application, starts a BackendServer
 * on a free loopback port, and points HttpRequestManager.SERVER and the Wi-Fi DHCP gateway at this
 * machine. After each test it stops the servers and resets the static test hooks on Tencent,
 * WXAPIFactory, PayTask and CaptureActivity. The helpers sign users up, bind cards and connect the
 * Box, and each returns only once waitFor has seen the asynchronous result. waitFor is the one
 * synchronisation point: it drains the main looper and polls, because replies arrive on other
 * threads and post back to the main thread.
 */
package com.app.chonglangbao;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.google.zxing.client.android.CaptureActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;
import stubserver.Box;

/** Base of the app's tests: the server replacement and the box stand-in on loopback, the app pointed at both. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started fresh for every test in startOutsideParties and stopped in stopOutsideParties; tests
     * add cards to it and read back from it, for example the verification code it issued.
     */
    protected BackendServer server;
    /**
     * Stays null until a test calls startBox or connectBox, so tests without a box leave nothing
     * listening; the teardown stops it only when it was set.
     */
    protected Box box;

    @Before
    public void startOutsideParties() throws Exception {
        // the app's singletons outlive a test under Robolectric: start each test as a fresh process would
        for (String f : new String[]{"CLBManager.self", "UserManager.self", "UserManager.session",
                "utils.HttpClientUtil.self", "utils.HttpClientUtil.token", "utils.HttpClientUtil.cookieContext"}) {
            // Each entry is a class path relative to the app package, then a dot, then a static
            // field name, split at the last dot; "utils.HttpClientUtil.token" becomes class
            // com.app.chonglangbao.utils.HttpClientUtil and field token.
            java.lang.reflect.Field field = Class.forName("com.app.chonglangbao." + f.substring(0, f.lastIndexOf('.')))
                    .getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            // The null receiver works only because these are static fields; nulling them makes the
            // next getter build a new instance, as a new process would.
            field.set(null, null);
        }
        CLBManager.instance(app()); // before a thread left by the previous test makes it on that test's app
        // Port 0 lets the system pick a free port, which the next line reads back with getPort, so
        // no fixed port can clash between runs.
        server = new BackendServer(0).start();
        HttpRequestManager.SERVER = "http://127.0.0.1:" + server.getPort();
        // Done for every test, because the app looks for the box at the gateway, and a later
        // startBox binds on this machine.
        pointWifiGatewayAtThisMachine(app());
    }

    @After
    public void stopOutsideParties() throws Exception {
        if (box != null) box.stop();
        server.stop();
        // the stand-ins' test hooks are static
        Tencent.setLoginResult(null);
        WXAPIFactory.setWXAppInstalled(false);
        WXAPIFactory.setAuthCode(null);
        WXAPIFactory.setPaid(false);
        PayTask.setPaid(false);
        CaptureActivity.setScanResult(null);
    }

    /**
     * Keeps the started Box in the field so the teardown stops it.
     */
    protected Box startBox() throws Exception {
        box = new Box().start();
        return box;
    }

    /** The box on (if it is not yet), the phone on its Wi-Fi, and CLBManager through its handshake, holding the box's state. */
    protected CLBManager connectBox() throws Exception {
        // Reuses a box the test already started, for example after it called setWifi on it.
        if (box == null) startBox();
        onWifi();
        final CLBManager m = CLBManager.instance(app());
        // The count of broadcasts is taken before checkBoxWifi, so boxAnnounced accepts only an
        // announcement sent by this handshake and not one left from an earlier connect.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        m.checkBoxWifi();
        boxAnnounced(m, sent);
        return m;
    }

    /** Waits until CLBManager, connected, has announced the box (once its info is read) since this many broadcasts. */
    protected static void boxAnnounced(CLBManager m, int since) throws Exception {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents(); // synchronized: the app's threads add to it
        waitFor(() -> {
            synchronized (sent) {
                // Both parts must hold: the connected flag alone could be seen before the
                // broadcast went out. With since = 3, the first three recorded broadcasts are
                // skipped and only the fourth onward can match.
                return m.isConnectBox() && sent.stream().skip(since).anyMatch(i -> CLBManager.CLBBOX_CONNECTED_CHANGE.equals(i.getAction()));
            }
        });
    }

    /** The phone on Wi-Fi. */
    protected static NetworkInfo onWifi() {
        // A connected network of type TYPE_WIFI, subtype 0 and available; tests that need other
        // radios change the shadow themselves.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        return wifi;
    }

    /** MainUI as Android opens it: the sticky connectivity state reaches its new receivers at once, before any reply. */
    protected ActivityController<MainUI> openMainUI(Intent intent) {
        ActivityController<MainUI> c = Robolectric.buildActivity(MainUI.class, intent);
        // Holding the server's monitor keeps it from answering while onCreate runs and the
        // connectivity broadcast is delivered, so the receivers registered in onCreate see the
        // network state before any HTTP reply can reach the screen.
        synchronized (server) { // the server answers no request meanwhile
            c.create();
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The remaining lifecycle steps run outside the lock, so the requests started in onCreate
        // can now be answered.
        return c.start().postCreate(null).resume().visible();
    }

    /** MainUI as openMainUI opens it for a phone user, once both its sign-ins have answered (each stores its token). */
    protected ActivityController<MainUI> openMainUISignedIn(Intent intent) throws Exception {
        final int[] stored = new int[1];
        // Counts every change notification for the "token" key; the two sign-ins made while MainUI
        // opens each write one, hence the wait for 2 below.
        SharedPreferences.OnSharedPreferenceChangeListener counter = (p, key) -> stored[0] += "token".equals(key) ? 1 : 0;
        // The listener is registered before the screen opens so that no token write is missed; it
        // is removed afterwards so later writes in the test do not touch the local counter.
        AppUtil.getPreferences(app()).registerOnSharedPreferenceChangeListener(counter);
        ActivityController<MainUI> main = openMainUI(intent);
        waitFor(() -> stored[0] >= 2);
        AppUtil.getPreferences(app()).unregisterOnSharedPreferenceChangeListener(counter);
        return main;
    }

    /** Signs a new user up and in through the app's own UserManager, as the sign-up screens do; returns the token. */
    protected String signUp(final String mobile, final String pwd) throws Exception {
        final UserManager um = UserManager.getUserManager(app());
        final boolean[] done = new boolean[1];
        JsonCallBack next = new JsonCallBack() {
            public void onJSONResponse(boolean ok, JSONObject r, Throwable t) {
                if (!ok) throw new AssertionError("server refused: " + r);
                done[0] = true;
            }
        };
        // The same callback serves both steps: done is reset between them, and a refusal from the
        // server throws instead of setting it.
        um.getVerification(mobile, true, app(), next);
        waitFor(() -> done[0]);
        done[0] = false;
        // lastCode returns the code the server recorded for this mobile when it handled
        // getVerification, so registration uses the real issued code.
        um.registerUser(mobile, server.lastCode(mobile), pwd, app(), next);
        waitFor(() -> done[0]);
        um.newLogin(app(), mobile, pwd, new AsyncHttpResponseHandler() {
            public void onSuccess(int s, Header[] h, byte[] b) { }
            public void onFailure(int s, Header[] h, byte[] b, Throwable t) {
                throw new AssertionError("login failed: " + new String(b));
            }
        });
        // Login completion is detected by the token appearing, which works because
        // startOutsideParties nulled HttpClientUtil.token before the test.
        waitFor(() -> HttpClientUtil.getToken() != null);
        return HttpClientUtil.getToken();
    }

    /** Issues the card (2 GB, 0.5 GB used, until 2030-01-01) and binds it to the signed-in user through the app. */
    protected BackendServer.Card bindCard(String iccid, String alias) throws Exception {
        // Sizes are in bytes: a total of 2,000,000,000 and 500,000,000 used, that is 2 GB and 0.5
        // GB in decimal units, leaving 1.5 GB.
        BackendServer.Card card = server.addCard(iccid, 2000000000L, 500000000L, "2030-01-01");
        final boolean[] bound = new boolean[1];
        // bound becomes true only on a successful reply, so a refusal surfaces as waitFor's
        // ten-second timeout rather than as a returned card.
        CLBManager.bindIccid(app(), iccid, alias, (ok, r, e) -> bound[0] = ok);
        waitFor(() -> bound[0]);
        return card;
    }

    /** What QQ answers a sign-in with, for the Tencent stand-in. */
    protected static JSONObject qqIdentity(String openid) throws Exception {
        // The access token is derived from the openid, so "qq-50003" gives "qq-at-qq-50003", and
        // each QQ user in the tests is distinct.
        return new JSONObject().put("ret", 0).put("openid", openid).put("access_token", "qq-at-" + openid).put("pf", "desktop_m_qq-10000144");
    }

    /** WeChat on the phone, for the app and for the stand-in. */
    protected static void weChatInstalled() {
        // An entry for package com.tencent.mm in the shadow package manager makes an installed-app
        // check by the app see WeChat; the WXAPIFactory flag covers the same check on the WeChat
        // API side.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wx);
        WXAPIFactory.setWXAppInstalled(true);
    }

    /** The box is found at the Wi-Fi DHCP gateway: under Robolectric that setting is 127.0.0.1. */
    public static void pointWifiGatewayAtThisMachine(Context c) {
        // Only the gateway field is set; the other DHCP fields stay zero.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android stores it
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /**
     * Robolectric creates a new Application for every test, so this is called each time instead of
     * being kept in a field.
     */
    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's HTTP and UDP replies come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The looper is drained before each check, so a condition met by a
        // task posted to the main thread is seen without sleeping. The deadline is tested after
        // the condition, so a condition that turns true at the last moment still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The pause gives the app's network threads time to run; exceptions thrown by the
            // condition propagate out of waitFor.
            Thread.sleep(20);
        }
    }

    /** Waits for the next screen the app starts and returns its intent. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent from the shadow's queue, so each
                // nextStarted call returns a different screen, and screens already read are not
                // seen again.
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The class of the next screen the app starts. */
    public static String started() throws Exception {
        return nextStarted().getComponent().getClassName();
    }

    /** Builds the next screen the app starts, which must be of this class. */
    protected static <T extends Activity> T follow(Class<T> cls) throws Exception {
        Intent next = nextStarted();
        // Compares class names so that a wrong screen fails with both names shown, before any
        // activity is built from the intent.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // setup runs create, start, postCreate, resume and visible, so the returned screen is
        // fully shown.
        return c.setup().get();
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much of the app's time pass. */
    public static void idle(long ms) {
        // Advances the scheduler's clock and runs every delayed task that falls due in that span;
        // for example, idle(120000) reaches a refresh scheduled two minutes ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String latestToast() {
        // Only the most recent toast; an earlier one that was followed by another is not seen
        // here.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the app has shown this toast (background ones may follow it), then forgets the toasts shown so far. */
    public static void waitForToast(String text) throws Exception {
        // showedToast looks at every toast shown since the last reset, so a later background toast
        // does not hide this one.
        waitFor(() -> ShadowToast.showedToast(text));
        // The reset means a later waitForToast with the same text needs a new toast and cannot
        // match this one again.
        ShadowToast.reset();
    }

    /** Waits for a shown dialog with these words among its texts and returns it. */
    public static Dialog dialog(String words) throws Exception {
        final Dialog[] d = new Dialog[1];
        // The assignment inside the condition keeps the dialog that made it true, so no second
        // search is needed.
        waitFor(() -> (d[0] = showing(words)) != null);
        return d[0];
    }

    /** The latest shown dialog with these words among its texts, or null. */
    public static Dialog showing(String words) {
        Dialog found = null;
        // The loop does not stop at the first match, so among several showing dialogs with these
        // words the last one shown wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The words are matched as a substring of the joined texts from texts(), so they must
            // lie within one view's text unless they include the '|' separator.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(words)) found = d;
        }
        return found;
    }

    public static void press(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    /** The visible texts under a view, each followed by '|'. */
    public static String texts(View v) {
        // A view that is not VISIBLE hides its whole subtree. For example, a layout with a visible
        // "A", a gone "B", an empty text and a visible "C" gives "A|C|".
        if (v.getVisibility() != View.VISIBLE) return "";
        // TextView subclasses such as buttons and edit fields count as texts too; an empty text
        // adds nothing, not even a separator.
        if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The text view under v showing exactly this text, or null. */
    public static View withText(View v, String text) {
        // Depth first in child order: the first exact match wins, and partial matches are ignored.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the view with this id under root (of a title-and-value view, its value). */
    public static String text(View root, int id) {
        View t = root.findViewById(id);
        // An id that names a ViewGroup is read as a title-and-value view: its second child, index
        // 1, must be a TextView holding the value. Any other id must name a TextView.
        return String.valueOf(t instanceof ViewGroup ? ((TextView) ((ViewGroup) t).getChildAt(1)).getText() : ((TextView) t).getText());
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Opens a tab of the main screen. */
    public static void tab(MainUI main, int id) {
        click(main, id);
        // Runs the tasks the tab switch posted, so the new page is laid out before the test reads
        // it.
        idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The user has been here before: no guide. */
    public static void notFirstUse() {
        // commit writes synchronously, so the app's next read already sees false.
        app().getSharedPreferences("FirstUse", Context.MODE_PRIVATE).edit().putBoolean("FirstUse", false).commit();
    }

    public static void setMainCard(String iccid) {
        // The same file and key that personCentreShowsTheProfile writes with an alias; here the
        // main card is stored without one.
        app().getSharedPreferences("mainssid", Context.MODE_PRIVATE).edit().putString("mainssid", iccid).commit();
    }

    /** A back press as the page's key listener sees it (Robolectric's WebView hands keys to no listener). */
    public static void back(View v) {
        // Reaches the View's private listener holder by reflection to get the registered
        // OnKeyListener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(v, "mListenerInfo"), "mOnKeyListener");
        // Down and then up, as a real key press delivers both and a listener may act on either.
        keys.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
