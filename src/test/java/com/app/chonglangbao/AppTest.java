package com.app.chonglangbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.BackendServer;
import stubserver.Box;

/** Base of the app's tests: the server replacement and the box stand-in on loopback, the app pointed at both. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected Box box;

    @Before
    public void startOutsideParties() throws Exception {
        // the app's singletons outlive a test under Robolectric: start each test as a fresh process would
        for (String f : new String[]{"CLBManager.self", "UserManager.self", "UserManager.session",
                "utils.HttpClientUtil.self", "utils.HttpClientUtil.token", "utils.HttpClientUtil.cookieContext"}) {
            java.lang.reflect.Field field = Class.forName("com.app.chonglangbao." + f.substring(0, f.lastIndexOf('.')))
                    .getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new BackendServer(0).start();
        HttpRequestManager.SERVER = "http://127.0.0.1:" + server.getPort();
        pointWifiGatewayAtThisMachine(app());
    }

    @After
    public void stopOutsideParties() throws Exception {
        if (box != null) box.stop();
        server.stop();
    }

    protected Box startBox() throws Exception {
        box = new Box().start();
        return box;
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
        um.getVerification(mobile, true, app(), next);
        waitFor(() -> done[0]);
        done[0] = false;
        um.registerUser(mobile, server.lastCode(mobile), pwd, app(), next);
        waitFor(() -> done[0]);
        um.newLogin(app(), mobile, pwd, new AsyncHttpResponseHandler() {
            public void onSuccess(int s, Header[] h, byte[] b) { }
            public void onFailure(int s, Header[] h, byte[] b, Throwable t) {
                throw new AssertionError("login failed: " + new String(b));
            }
        });
        waitFor(() -> HttpClientUtil.getToken() != null);
        return HttpClientUtil.getToken();
    }

    /** The box is found at the Wi-Fi DHCP gateway: under Robolectric that setting is 127.0.0.1. */
    public static void pointWifiGatewayAtThisMachine(Context c) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android stores it
        shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's HTTP and UDP replies come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits for the next screen the app starts and returns its intent. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }
}
