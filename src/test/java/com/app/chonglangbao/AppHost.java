/*
 * Drives the whole app under Robolectric and asserts nothing. After startBox, it launches
 * SplashActivity, then repeatedly idles the main looper until the app asks for another activity.
 * It prints the current screen and builds the requested activity next.
 */
package com.app.chonglangbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.chonglangbao.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command's host (README "Start"): the server replacement and the box stand-in on loopback, then
 * SplashActivity launched as Android does (CLBApp first), following each screen the app opens and printing
 * its class and visible texts. Not a test: surefire runs it only when asked by name.
 */
public class AppHost extends AppTest {

    @Test
    public void start() throws Exception {
        startBox();
        Activity screen = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Stops after 10 screens, or when a screen starts nothing within 5 seconds, so a cycle
        // between screens still ends.
        for (int shown = 0; screen != null && shown < 10; shown++) {
            Intent next = null;
            long end = System.currentTimeMillis() + 5000;
            while (next == null && System.currentTimeMillis() < end) {
                // Idling runs posted work and due handler messages; the sleep gives work on other
                // threads time to post back.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Takes the next start request recorded by the application's shadow, or null if
                // none was made.
                next = shadowOf(app()).getNextStartedActivity();
                Thread.sleep(50);
            }
            print(screen);
            // The next screen is built from the recorded intent's class name and receives that
            // intent with its extras.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity a) {
        StringBuilder texts = new StringBuilder();
        collect(a.getWindow().getDecorView(), texts);
        System.out.println("== " + a.getClass().getName() + "\n" + texts);
    }

    private static void collect(View v, StringBuilder out) {
        // Views that are not visible are skipped together with their whole subtrees.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Only non-empty texts are printed, one per line, indented three spaces.
            out.append("   ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
