/*
 * Exercises the points list, the H5 pages with the JavaScript bridge each registers as tanlu,
 * feedback, and real-name verification. Each screen is reached as a user would reach it, mostly
 * from the main screen's tabs, person centre or side menu. mainUI signs MOBILE in and can start a
 * box carrying BOX_CARD, so page URLs carry the stored token, app version and card numbers that
 * query() and the card parameters rebuild. Bridge methods are called directly, then idle lets
 * posted work run before the next started intent, the pager's tab or the latest toast is read.
 */
package com.app.chonglangbao.activity;

import static com.app.chonglangbao.HttpRequestManager.getWCURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.fragment.MainContentFragment;
import com.app.chonglangbao.fragment.subPagers.FragmentDiscovery;
import com.app.chonglangbao.fragment.subPagers.FragmentPointShop;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.HttpClientUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Points, the H5 pages and their bridge, feedback and real-name verification, from the screens that open them. */
public class PointsH5FeedbackTest extends AppTest {
    /**
     * MOBILE is the account every signed-in test uses. mainUI(true) gives BOX_CARD to the box,
     * MAIN_CARD is set as the main card, and both appear in the red-envelope and mall URLs.
     */
    private static final String MOBILE = "13800090001", MAIN_CARD = "8986011785000000009",
            BOX_CARD = "8986011785000000001";

    @Test
    public void myPointsFromPersonCentreShowBalancePagesAndRows() throws Exception {
        // No box is needed, only the server's points.
        MainUI main = mainUI(false);
        // Ten +5 sign-ins, one 0 and one -30 make twelve records; 50 + 0 - 30 gives the balance of
        // 20 checked below.
        for (int i = 1; i <= 10; i++) server.addPoints(MOBILE, 5, "签到", "2016-04-" + (10 + i) + "T09:00:00");
        server.addPoints(MOBILE, 0, "活动", "2016-05-01T08:00:00");
        server.addPoints(MOBILE, -30, "兑换", "2016-05-03T14:20:00");
        tab(main, R.id.rb_personCenter);
        main.findViewById(R.id.tv_points).performClick();
        MyPointsActivity a = follow(MyPointsActivity.class);
        ListView list = a.findViewById(R.id.listView);
        TextView balance = a.findViewById(R.id.current_points);
        // The first page holds ten rows, and both the balance label and CLBApp.userPoints take the
        // total.
        waitFor(() -> rows(list) == 10 && "20".equals(balance.getText().toString()));
        assertEquals("20", CLBApp.userPoints);
        // Rows are newest first: row 0 is the -30 redemption, row 1 the zero record, then the
        // sign-ins.
        View row = row(list, 0);
        assertEquals("兑换", text(row, R.id.way));
        assertEquals("-30", text(row, R.id.point));
        // Negative amounts show in red; the others show in green with a plus sign, zero included
        // as +0.
        assertEquals(Color.rgb(255, 100, 100), ((TextView) row.findViewById(R.id.point)).getCurrentTextColor());
        // The date shows as a two-digit year, month, day, hour and minute, with the weekday in its
        // own field.
        assertEquals("16-05-03 14:20", text(row, R.id.date));
        assertEquals("星期二", text(row, R.id.week));
        assertEquals("+0", text(row(list, 1), R.id.point));
        assertEquals("+5", text(row(list, 2), R.id.point));
        assertEquals(Color.rgb(100, 255, 100), ((TextView) row(list, 2).findViewById(R.id.point)).getCurrentTextColor());

        // The footer is the adapter's last item, and its first child is the load-more control.
        ListAdapter ad = list.getAdapter(); // load more: the footer under the rows
        ((ViewGroup) ad.getView(ad.getCount() - 1, null, list)).getChildAt(0).performClick();
        // The second page brings the remaining two records, so row 11 is the oldest sign-in.
        waitFor(() -> rows(list) == 12);
        assertEquals("+5", text(row(list, 11), R.id.point));

        server.addPoints(MOBILE, 7, "充值", "2016-05-04T10:00:00"); // pull to refresh: page 0 again
        long t = SystemClock.uptimeMillis();
        // A downward drag of 390 pixels from the top of the list triggers the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        // Page 0 again: back to ten rows, with the new +7 record on top.
        waitFor(() -> rows(list) == 10 && "+7".equals(text(row(list, 0), R.id.point)));

        ((HeaderPanel) a.findViewById(R.id.headerPanel)).getRightView().performClick();
        // The header's right view opens the points introduction.
        assertEquals(PointsIntro.class.getName(), started());
    }

    @Test
    public void pointsWithNoHistoryOrNoSessionShowTheNoDataPageUntilAReloadHasRows() throws Exception {
        // Cleared first, so the wait below proves that the refused load itself wrote 0.
        CLBApp.userPoints = null;
        ActivityController<MyPointsActivity> refused = Robolectric.buildActivity(MyPointsActivity.class).setup();
        MyPointsActivity expired = refused.get(); // not signed in: the server refuses
        // When the load is refused, the no-data view replaces the list.
        waitFor(() -> expired.findViewById(R.id.rl_no_order).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, expired.findViewById(R.id.listView).getVisibility());
        waitFor(() -> "0".equals(CLBApp.userPoints));
        signUp(MOBILE, "pass9x");
        MyPointsActivity empty = start(MyPointsActivity.class, null);
        waitFor(() -> empty.findViewById(R.id.rl_no_order).getVisibility() == View.VISIBLE);
        // Signed in but with no history, the same no-data view shows, along with a toast.
        assertEquals("抱歉，暂无更多历史记录", latestToast());
        server.addPoints(MOBILE, 5, "签到", "2016-04-11T09:00:00");
        refused.pause().resume(); // back on the refused screen, now signed in: it reloads
        waitFor(() -> expired.findViewById(R.id.listView).getVisibility() == View.VISIBLE
                && rows(expired.findViewById(R.id.listView)) == 1);
    }

    @Test
    public void h5PagesShowOneLoadingDialogHoweverOftenALoadRestarts() throws Exception {
        // The same check runs on the three screens that host an H5 page, each through its own
        // WebViewClient.
        for (WebView w : new WebView[]{
                start(SubActivity.class, new Intent().putExtra("wcurl", "about:a")).findViewById(R.id.wv_content),
                start(FlowRebBagActivity.class, null).findViewById(R.id.wv_redbag),
                start(GameH5CommonActivity.class, null).findViewById(R.id.wv_redbag)}) {
            WebViewClient c = shadowOf(w).getWebViewClient();
            c.onPageStarted(w, "about:a", null); // a redirect starts the load again before it finishes
            c.onPageStarted(w, "about:b", null);
            c.onPageFinished(w, "about:b");
            // However many times the load starts, after the final finish no loading dialog may
            // still be showing.
            assertNull(showing(""));
        }
    }

    @Test
    public void couponsFromPersonCentreAndTheirBridge() throws Exception {
        MainUI main = mainUI(false);
        tab(main, R.id.rb_personCenter);
        main.findViewById(R.id.ll_favorable).performClick();
        FavorableActivity a = follow(FavorableActivity.class);
        WebView wv = a.findViewById(R.id.wv_content);
        // The coupon page's URL is the path plus the query built from the stored token.
        assertEquals(getWCURL("/coupon/list" + query()), shadowOf(wv).getLastLoadedUrl());
        HeaderPanel header = a.findViewById(R.id.headerPanel);
        header.getRightView().performClick();
        assertEquals(favorable_intro_activity.class.getName(), started());

        // The bridge object is fetched from the shadow WebView under the name the page calls,
        // tanlu.
        FavorableActivity.JsInteration tanlu = (FavorableActivity.JsInteration) shadowOf(wv).getJavascriptInterface("tanlu");
        tanlu.GoUrl("/discover/list2");
        // Bridge paths open SubActivity with the full URL and the same query appended.
        assertEquals(getWCURL("/discover/list2" + query()), sub(nextStarted()));
        tanlu.Buy();
        idle();
        // Buy switches the main pager to index 2.
        assertEquals(2, MainContentFragment.getViewPager().getCurrentItem());

        shadowOf(wv).pushEntryToHistory(getWCURL("/coupon/list" + query())); // the page, then a link followed inside it
        shadowOf(wv).pushEntryToHistory(getWCURL("/coupon/detail"));
        // While there is history to go back through, the back button steps the WebView back
        // instead of closing the screen.
        header.getLeftView().performClick();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // Pressed again, it finishes the screen.
        header.getLeftView().performClick();
        assertTrue(a.isFinishing());

        tab(main, R.id.rb_personCenter);
        tanlu.goToMall(); // the point shop, on its right-hand tab
        idle();
        assertEquals(2, MainContentFragment.getViewPager().getCurrentItem());
        // The mall is driven through the WebView held in CLBApp, which receives the script that
        // shows the right tab.
        assertEquals("javascript:right_change()", shadowOf(CLBApp.webView).getLastLoadedUrl());
        tanlu.GoPay();
        idle();
        // GoPay here opens the points screen, not recharge.
        assertEquals(MyPointsActivity.class.getName(), started());
    }

    @Test
    public void redEnvelopeGameAndPageFromPersonCentre() throws Exception {
        MainUI main = mainUI(true);
        // The main card is set after the box has reported BOX_CARD, and both go into the
        // red-envelope URL.
        setMainCard(MAIN_CARD);
        tab(main, R.id.rb_personCenter);
        main.findViewById(R.id.ll_redbag_test).performClick();
        GameH5CommonActivity game = follow(GameH5CommonActivity.class);
        WebView wv = game.findViewById(R.id.wv_redbag);
        assertEquals(getWCURL("/discover/game/redenvelope" + query()), shadowOf(wv).getLastLoadedUrl());
        ((GameH5CommonActivity.JsInteration) shadowOf(wv).getJavascriptInterface("tanlu")).goToRedEnvelope();
        // goToRedEnvelope closes the game and opens the red-envelope list page.
        assertTrue(game.isFinishing());
        FlowRebBagActivity bag = follow(FlowRebBagActivity.class);
        // currentIccid is the box's card and mainIccid the main one.
        assertEquals(getWCURL("/discover/list/redenvelope" + query() + "&currentIccid=" + BOX_CARD
                + "&mainIccid=" + MAIN_CARD), shadowOf((WebView) bag.findViewById(R.id.wv_redbag)).getLastLoadedUrl());

        main.findViewById(R.id.ll_redbag_test).performClick();
        GameH5CommonActivity closed = follow(GameH5CommonActivity.class);
        ((GameH5CommonActivity.JsInteration) shadowOf((WebView) closed.findViewById(R.id.wv_redbag))
                .getJavascriptInterface("tanlu")).closeRedEnvelope();
        // closeRedEnvelope only finishes the game screen.
        assertTrue(closed.isFinishing());
    }

    @Test
    public void discoveryTabLoadsItsPageAndAnswersTheBridge() throws Exception {
        MainUI main = mainUI(true);
        tab(main, R.id.rb_discovery);
        WebView wv = main.findViewById(R.id.wv_discovery);
        String page = shadowOf(wv).getLastLoadedUrl(); // loaded as the pager laid it out, with the token stored then
        // query("") yields "?token=&app=...". Dropping its first seven characters, "?token=",
        // leaves the fixed parameters the URL must end with, and the absence of "token=&" shows
        // the token was not empty.
        assertTrue(page, page.startsWith(getWCURL("/discover/list2?token=")) && page.endsWith(query("").substring(7)) && !page.contains("token=&"));
        // The discovery page's own URL stays in the WebView; any other URL is handed to
        // SubActivity.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, page));
        String other = getWCURL("/activity?id=3");
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, other));
        assertEquals(other, sub(nextStarted()));
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR", page);
        // A load error swaps in a page from the app's assets.
        assertEquals("file:///android_asset/test.html", shadowOf(wv).getLastLoadedUrl());
        for (String p : new String[]{"a", "b", "c"}) shadowOf(wv).pushEntryToHistory(getWCURL("/discover/" + p));
        back(wv); // one page back, once
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        FragmentDiscovery.JsInteration tanlu = (FragmentDiscovery.JsInteration) shadowOf(wv).getJavascriptInterface("tanlu");
        tanlu.GoUrl("/discover/list/redenvelope");
        idle();
        // From the discovery tab, GoUrl passes the full URL without the token query, unlike
        // SubActivity and the coupon screen.
        assertEquals(getWCURL("/discover/list/redenvelope"), sub(nextStarted()));
        tanlu.GoPay();
        idle();
        // GoPay opens recharge with the box's card first in card_list.
        Intent recharge = nextStarted();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertTrue(recharge.getStringArrayListExtra("card_list").get(0).startsWith(BOX_CARD));
        tanlu.Buy();
        idle();
        assertEquals(2, MainContentFragment.getViewPager().getCurrentItem());
    }

    @Test
    public void discoveryRedDotComesWithANewTipAndGoesWhenTheTabOpens() throws Exception {
        server.setActiveTip(5, 3);
        start(SplashActivity.class, null);
        // The splash screen reads the server's active tip; a tip id not seen before sets the
        // redPoint flag.
        waitFor(() -> app().getSharedPreferences("redPoint", Context.MODE_PRIVATE).getBoolean("redPoint", false));
        MainUI main = mainUI(false);
        RadioButton discovery = main.findViewById(R.id.rb_discovery);
        // The top drawable of the tab button shows the dot: it is the activity selector while the
        // flag is set.
        assertEquals(R.drawable.rb_discovery_selector_activity, topIcon(discovery));
        tab(main, R.id.rb_discovery);
        assertEquals(R.drawable.rb_discovery_selector, topIcon(discovery));
        // Opening the tab clears the flag and records tip id 5 as seen.
        assertFalse(app().getSharedPreferences("redPoint", Context.MODE_PRIVATE).getBoolean("redPoint", true));
        assertEquals(5, app().getSharedPreferences("ActivitiesRecord", Context.MODE_PRIVATE).getInt("acId", -1));
        // Cleared so the wait below can tell when the second splash has loaded the tip.
        CLBApp.activitiesBean = null;
        start(SplashActivity.class, null); // the same tip again: no dot
        waitFor(() -> CLBApp.activitiesBean != null);
        // The tip id matches the recorded one, so the flag stays off.
        assertFalse(app().getSharedPreferences("redPoint", Context.MODE_PRIVATE).getBoolean("redPoint", true));
    }

    @Test
    public void pointShopTabLoadsTheMallFlingsTabsAndAnswersTheBridge() throws Exception {
        MainUI main = mainUI(true);
        setMainCard(MAIN_CARD);
        tab(main, R.id.rb_pointShop);
        WebView wv = main.findViewById(R.id.wv_mall);
        // The mall URL carries the token query and both card numbers.
        assertEquals(getWCURL("/mall/list2" + query() + "&currentIccid=" + BOX_CARD + "&mainIccid=" + MAIN_CARD),
                shadowOf(wv).getLastLoadedUrl());
        // A 200-pixel fling to the left loads the script for the right tab; one to the right loads
        // the script for the left tab.
        fling(wv, -200);
        assertEquals("javascript:right_change()", shadowOf(wv).getLastLoadedUrl());
        fling(wv, 200);
        assertEquals("javascript:left_change()", shadowOf(wv).getLastLoadedUrl());
        FragmentPointShop.JsInteration tanlu = (FragmentPointShop.JsInteration) shadowOf(wv).getJavascriptInterface("tanlu");
        // toastMessage shows the page's text as a toast once posted work runs.
        tanlu.toastMessage("积分不足");
        idle();
        assertEquals("积分不足", latestToast());
        tanlu.GoUrl("/coupon/list");
        idle();
        assertEquals(getWCURL("/coupon/list"), sub(nextStarted()));
        // History holds a login page followed by the mall page.
        shadowOf(wv).pushEntryToHistory("http://login.example/");
        shadowOf(wv).pushEntryToHistory(getWCURL("/mall/list2"));
        back(wv); // not back to the login page
        // No back step was taken at all.
        assertEquals(0, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void subPageLoadsItsUrlTakesTheTitleAndAnswersTheBridge() throws Exception {
        MainUI main = mainUI(true);
        tab(main, R.id.rb_discovery);
        WebView disc = main.findViewById(R.id.wv_discovery);
        ((FragmentDiscovery.JsInteration) shadowOf(disc).getJavascriptInterface("tanlu")).GoUrl("/discover/list/redenvelope");
        idle();
        // SubActivity receives the full URL in wcurl and loads it as it is.
        SubActivity a = follow(SubActivity.class);
        String url = a.getIntent().getStringExtra("wcurl");
        WebView wv = a.findViewById(R.id.wv_content);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        // After the page finishes, the header shows the WebView's title.
        assertNotNull(withText(a.findViewById(R.id.headerPanel), wv.getTitle()));

        SubActivity.JsInteration tanlu = (SubActivity.JsInteration) shadowOf(wv).getJavascriptInterface("tanlu");
        tanlu.GoUrl("/coupon/list");
        // GoUrl on SubActivity appends the token query.
        assertEquals(getWCURL("/coupon/list" + query()), sub(nextStarted()));
        tanlu.GoPay();
        idle();
        Intent recharge = nextStarted();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertTrue(recharge.getStringArrayListExtra("card_list").get(0).startsWith(BOX_CARD));
        tanlu.Buy();
        idle();
        assertEquals(2, MainContentFragment.getViewPager().getCurrentItem());
    }

    @Test
    public void subPageRechargeNeedsSignInAndACard() throws Exception {
        // Started neither signed in nor on a box.
        SubActivity a = start(SubActivity.class, new Intent().putExtra("wcurl", getWCURL("/discover/list2")));
        SubActivity.JsInteration tanlu = (SubActivity.JsInteration) shadowOf((WebView) a.findViewById(R.id.wv_content))
                .getJavascriptInterface("tanlu");
        tanlu.GoPay();
        idle();
        // The first GoPay is refused with a sign-in toast.
        assertEquals("请确保已完成登录!", latestToast());
        signUp(MOBILE, "pass9x"); // no box and no saved SSID: the new-user offer instead
        tanlu.GoPay();
        idle();
        assertEquals(NewUserActivities.class.getName(), started());
    }

    @Test
    public void feedbackFromSideMenuSendsChosenOptionsAndText() throws Exception {
        MainUI main = mainUI(false);
        main.findViewById(R.id.btn_menu_service).performClick();
        CustomerSuggestDetailActivity a = follow(CustomerSuggestDetailActivity.class);
        ListView lv = a.findViewById(R.id.lv);
        // Waits for four options and for the list to be laid out, so that its children can be
        // clicked.
        waitFor(() -> lv.getAdapter().getCount() == 4 && lv.getChildCount() == 4);
        // Rows 0 and 2 are chosen. They are sent 1-based as 1,3, followed by a colon and the text.
        clickRow(lv, 0);
        clickRow(lv, 2);
        ((EditText) a.findViewById(R.id.et)).setText("盒子连不上");
        a.findViewById(R.id.btn_select).performClick();
        // Sending finishes the screen.
        waitFor(() -> a.isFinishing());
        assertEquals("1,3:盒子连不上", server.feedback().get(0));
        assertEquals("恭喜提交成功，感谢您的支持...", latestToast());
    }

    @Test
    public void feedbackWithNothingChosenAndNoTextIsRefused() throws Exception {
        signUp(MOBILE, "pass9x");
        CustomerSuggestDetailActivity a = start(CustomerSuggestDetailActivity.class, null);
        ListView lv = a.findViewById(R.id.lv);
        waitFor(() -> lv.getChildCount() == 4);
        clickRow(lv, 1);
        lv.getChildAt(1).findViewById(R.id.checkbox).performClick(); // its box forwards to the row: chosen, then not
        // The row click and the checkbox click toggle the same row twice, leaving it unchosen.
        assertFalse(lv.getChildAt(1).findViewById(R.id.checkbox).isSelected());
        a.findViewById(R.id.btn_select).performClick();
        idle();
        // With nothing chosen and no text, a toast shows, nothing is sent, and the screen stays
        // open.
        assertEquals("亲,您还未给予任何建议哟...", latestToast());
        assertFalse(a.isFinishing());
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void realNameFromSideMenuLoadsItsPageAndHandsPicturesBack() throws Exception {
        MainUI main = mainUI(false);
        main.findViewById(R.id.btn_realName).performClick();
        RealNameActivity a = follow(RealNameActivity.class);
        WebView wv = a.findViewById(R.id.wv_real_name);
        assertEquals(getWCURL("/realname/realname"), shadowOf(wv).getLastLoadedUrl());
        // The page is loaded with two extra headers that name the app and its version.
        assertEquals("chonglangbao/android", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-Tecroll-App"));
        assertEquals(version(), shadowOf(wv).getLastAdditionalHttpHeaders().get("X-Tecroll-Version"));

        // got holds whatever the page's file callback receives; null means the callback was given
        // null.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = v -> got[0] = v;
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, page, null); // <input type=file> from the gallery
        // Item 0 starts a GET_CONTENT request for a result, and the picked file's URI reaches the
        // page unchanged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("idcard", ".jpg");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), got[0][0]);

        // Registers MediaScan under the media store authority so that the camera path's scan
        // reaches it.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, page, null); // from the camera
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Files.write(MediaScan.scanned.toPath(), new byte[]{1, 2, 3}); // the camera writes its output
        // The camera returns no data, so the URI comes from the file the scan recorded.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(MediaScan.scanned), got[0][0]);

        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, page, null); // chooser dismissed: nothing
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).cancel();
        idle();
        // got[0] held the camera URI before, so null here shows the callback ran with null.
        assertNull(got[0]);

        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, page, null); // a picked file that is gone: nothing
        // Primed with an empty array, so the null below proves the callback ran rather than being
        // skipped.
        got[0] = new Uri[0];
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picked.getPath() + ".gone"))));
        assertNull(got[0]);
    }

    // ---- helpers ----

    /** The device's media store, as far as a camera intent with a file output uses it: the scan answers the file. */
    public static class MediaScan extends ContentProvider {
        /**
         * The path from the last call; the test writes the camera output to it and compares the
         * returned URI with it.
         */
        static File scanned;
        public boolean onCreate() { return true; }
        /**
         * Whatever the method, the argument is taken as a file path and returned as a file URI
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(scanned));
            return b;
        }
        /**
         * The remaining provider operations return empty results.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Signed in, on the main screen; with the box stand-in, or with nothing at the gateway. */
    private MainUI mainUI(boolean withBox) throws Exception {
        // The box gets its card before the handshake, so the app reads BOX_CARD.
        if (withBox) startBox().setIccid(BOX_CARD);
        signUp(MOBILE, "pass9x");
        MainUI main = openMainUISignedIn(null).get();
        // Waits until isConnectBox equals withBox, so a test without a box starts only once the
        // app reports no box.
        waitFor(() -> CLBManager.instance(main).isConnectBox() == withBox);
        return main;
    }

    private static String sub(Intent intent) {
        // Fails unless the intent targets SubActivity, then returns the URL it carries.
        assertEquals(SubActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("wcurl");
    }

    private static String query() throws Exception {
        // Uses the token stored at call time, so call it after sign-in.
        return query(HttpClientUtil.getToken());
    }

    private static String query(String token) throws Exception {
        // The parameters every H5 URL carries; an empty token gives "?token=&app=...", which the
        // discovery test relies on.
        return "?token=" + token + "&app=smarttree&version=" + version() + "&platform=android";
    }

    private static String version() throws Exception {
        // The package's versionName, which is also sent in the page's version header.
        return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2; // less the refresh header and load-more footer
    }

    private static View row(ListView list, int i) {
        // Item 0 is the refresh header, so row i is adapter item i + 1.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static void clickRow(ListView lv, int i) {
        // Clicks the laid-out child view, so the list must already have children; the position
        // doubles as the id.
        lv.performItemClick(lv.getChildAt(i), i, i);
    }

    private static int topIcon(RadioButton b) {
        // Index 1 of the relative compound drawables is the top one, and its source resource id
        // identifies the icon.
        return shadowOf(b.getCompoundDrawablesRelative()[1]).getCreatedFromResId();
    }

    private static void fling(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // Moves horizontally at y 300 over 40 ms: down, then halfway, then the full distance; a
        // negative dx moves left.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
    }
}
