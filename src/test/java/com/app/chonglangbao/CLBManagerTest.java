/*
 * Tests CLBManager against a Box alone, without any screen. One test checks that the handshake
 * started by checkBoxWifi ends with the manager connected and holding the Box's Wi-Fi name,
 * password and card number, which it also stores. The other checks that setBoxNameAndPwd reports
 * "ok" and changes the Box's SSID and password.
 */
package com.app.chonglangbao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CLBManagerTest extends AppTest {

    @Test
    public void handshakeThenBoxInfoFromTheBox() throws Exception {
        // The Wi-Fi settings are put on the Box before the handshake, and 0 is given to
        // boxAnnounced because nothing has been broadcast yet in this test.
        startBox().setWifi("Home-Box", "pass1234");
        final CLBManager m = CLBManager.instance(app());
        m.checkBoxWifi();
        boxAnnounced(m, 0);
        assertEquals("Home-Box", m.getWifiName());
        assertEquals("pass1234", m.getWifiPwd());
        assertEquals("8986011785123456789", m.getCurrentDeviceId());
        assertEquals("8986011785123456789", CLBManager.getSSID(app()));
    }

    @Test
    public void setBoxNameAndPwdChangesTheBoxSsid() throws Exception {
        startBox();
        // A plain Activity is built only because setBoxNameAndPwd takes one.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[1];
        CLBManager.instance(app()).setBoxNameAndPwd(a, "New-Name", "newpass99", r -> result[0] = r);
        waitFor(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertEquals("New-Name", box.getSsid());
        assertEquals("newpass99", box.getPassword());
    }
}
