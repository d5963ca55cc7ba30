/*
 * Checks that starting the splash screen shows its image and then starts the guide screen, as on a
 * first use.
 */
package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.R;

import org.junit.Test;

public class SplashActivityTest extends AppTest {

    @Test
    public void launcherShowsSplashThenGuideOnFirstUse() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        assertNotNull(splash.findViewById(R.id.splash_img));
        assertEquals(GuideUseActivity.class.getName(), started());
    }
}
