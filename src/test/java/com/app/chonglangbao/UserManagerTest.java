/*
 * Signs up a number and checks that UserManager reports a login and that the account and token
 * were stored in preferences. It then auto-logs-in with that token and checks the mobile number in
 * the profile the callback delivers.
 */
package com.app.chonglangbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.utils.AppUtil;

import org.json.JSONObject;
import org.junit.Test;

public class UserManagerTest extends AppTest {

    @Test
    public void registerLoginAndShowRoundTrip() throws Exception {
        String token = signUp("13800000001", "abc123");
        UserManager um = UserManager.getUserManager(app());
        assertTrue(um.isLogin());
        assertEquals("13800000001", AppUtil.getPreferences(app()).getString("acc", null));
        assertEquals(token, AppUtil.getPreferences(app()).getString("token", null));
        // A one-slot array lets the anonymous callback hand its result back to the test thread;
        // waitFor polls until the slot is filled.
        final JSONObject[] shown = new JSONObject[1];
        um.autoLogin(token, new JsonCallBack() {
            public void onJSONResponse(boolean ok, JSONObject r, Throwable t) {
                shown[0] = r;
            }
        });
        waitFor(() -> shown[0] != null);
        assertEquals("13800000001", shown[0].getString("mobile"));
    }
}
