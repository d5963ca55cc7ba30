/*
 * Drives the recharge screens end to end against the stub backend: the native package list, the H5
 * page opened from card detail, orders and the sub page, and the pay panel with its Alipay and
 * WeChat buttons. Helpers sign up and bind one card with 2 GB and 0.5 GB used, then open a screen
 * and wait for its five packages. Tests pick a row, press the recharge button, set the payment
 * result with setPaid or setWXAppInstalled, and follow each started intent with next. The server's
 * card record shows whether a payment was applied: totalFlux is 2000000000 before and 3000000000
 * after the 1G package.
 */
package com.app.chonglangbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.app.chonglangbao.AppTest;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.BackendServer;

public class RechargeTest extends AppTest {
    /**
     * CARD is bound in signedInWithCard; CARD2 exists only on the server, added by the
     * several-cards test.
     */
    static final String CARD = "8986000000000000801", CARD2 = "8986000000000000802";
    /**
     * The server's record for CARD. Tests read totalFlux after paying, or set needActive to make
     * the server refuse the order.
     */
    BackendServer.Card card;

    /** Signs up and binds CARD as 车载: 2 GB, 0.5 GB used. */
    void signedInWithCard() throws Exception {
        signUp("13800080001", "pw1234");
        card = bindCard(CARD, "车载");
    }

    /** The next screen of that class the app starts (others started meanwhile are skipped). */
    static Intent next(Class<?> cls) throws Exception {
        Intent i;
        // The loop body is empty because the condition both takes the next started intent and
        // tests it. Every screen started before the wanted one is dropped.
        while (!(i = nextStarted()).getComponent().getClassName().equals(cls.getName())) { }
        return i;
    }

    static String title(Activity a) {
        // The first child of the header panel holds the title text, so this reads the heading the
        // result screen shows.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.headerPanel)).getChildAt(0)).getText().toString();
    }

    /** A package row: price, time, size and offer text. */
    static String row(View v) {
        // Each field is followed by a space except the offer text. A row with no offer therefore
        // ends in a space: price, time and size give "￥5 1个月 500M ".
        String s = "";
        for (int id : new int[]{R.id.txt_price, R.id.txt_date_length, R.id.txt_size, R.id.tv_action_info}) {
            s += ((TextView) v.findViewById(id)).getText() + (id == R.id.tv_action_info ? "" : " ");
        }
        return s;
    }

    /** The screen's WebView bridge, as the H5 page sees it. */
    static Object tanlu(WebView w) {
        return shadowOf(w).getJavascriptInterface("tanlu");
    }

    /** The native recharge screen for those card entries, its packages loaded. */
    RechargeActivity nativeRecharge(String... cards) throws Exception {
        Intent i = AppUtil.getRechargeIntent(app(), cards[0]);
        // The extra card entries are appended in place to the list that getRechargeIntent put in
        // the intent. For one card, subList(1, 1) is empty and nothing is added.
        i.getStringArrayListExtra(RechargeActivity.EXT_CARDLIST).addAll(Arrays.asList(cards).subList(1, cards.length));
        RechargeActivity r = start(RechargeActivity.class, i);
        ListView list = r.findViewById(R.id.listView);
        // The stub server offers five packages. Waiting for all five makes rows 1 to 4 valid
        // targets for performItemClick.
        waitFor(() -> list.getCount() == 5);
        return r;
    }

    /** H5 recharge for CARD as card detail opens it; the page's goPay for package 2 (1G, ¥10). */
    RechargeH5Activity h5RechargeAndGoPay() throws Exception {
        setMainCard(CARD);
        CardDetailActivity detail = start(CardDetailActivity.class,
                new Intent().putStringArrayListExtra("card_list", new ArrayList<String>(Arrays.asList(CARD + "(车载)"))));
        detail.findViewById(R.id.btn_recharge).performClick();
        RechargeH5Activity h5 = start(RechargeH5Activity.class, next(RechargeH5Activity.class));
        // The page URL carries the stored token and the app name in its query, and ends with the
        // card number.
        assertTrue(shadowOf(h5.webView).getLastLoadedUrl().contains("/fluxes/items?token=" + AppUtil.getPreferences(app())
                .getString("token", "") + "&app=smarttree&version="));
        assertTrue(shadowOf(h5.webView).getLastLoadedUrl().endsWith("&iccid=" + CARD));
        ((RechargeH5Activity.JsInteration) tanlu(h5.webView))
                .goPay("{\"order_desc\":\"1G 月包\",\"packageid\":\"2\",\"total_price\":10,\"iccids\":[\"" + CARD + "\"]}");
        // goPay is called directly, as the page would call it. idle then runs the pending
        // main-looper work, so the pay panel is up before the caller checks it.
        idle();
        return h5;
    }

    @Test
    public void dashboardRechargeShowsCardPackagesTotalAndPayPanel() throws Exception {
        signedInWithCard();
        startBox().setIccid(CARD);
        MainUI main = openMainUISignedIn(null).get();
        waitFor(() -> main.findViewById(R.id.btn_recharge) != null && main.findViewById(R.id.btn_recharge).isShown());
        main.findViewById(R.id.btn_recharge).performClick();
        RechargeActivity r = start(RechargeActivity.class, next(RechargeActivity.class));
        ListView list = r.findViewById(R.id.listView);
        waitFor(() -> text(r, R.id.txt_cardNum).equals(CARD + "(车载)") && list.getCount() == 5);
        idle(5000); // the bar's animation, 1% per 20 ms
        // 1.5GB is the bound card's 2 GB minus its 0.5 GB used.
        assertEquals("剩余流量: 1.5GB(有效期至2030-01-01)", text(r, R.id.tv_left_traffic));
        shadowOf(list).performItemClick(1);
        // Row 1 is the 1G package at 10.0, times one card.
        assertEquals("¥10.0(10.0x1)", text(r, R.id.tv_total));
        withText(r.getWindow().getDecorView(), "立即充值").performClick();
        assertTrue(r.findViewById(R.id.btn_alipay).isShown());
    }

    @Test
    public void cardDetailOpensH5RechargeWhoseGoPayOpensThePayPanel() throws Exception {
        signedInWithCard();
        RechargeH5Activity h5 = h5RechargeAndGoPay();
        assertTrue(h5.findViewById(R.id.btn_alipay).isShown());
        assertTrue(h5.findViewById(R.id.btn_wx).isShown());
    }

    @Test
    public void paidAlipayEarnsPointsAndOpensRechargeOk() throws Exception {
        signedInWithCard();
        RechargeActivity r = nativeRecharge(CARD);
        shadowOf((ListView) r.findViewById(R.id.listView)).performItemClick(1);
        withText(r.getWindow().getDecorView(), "立即充值").performClick();
        // The result must be set before the button press, because the payment runs on that click.
        PayTask.setPaid(true);
        r.findViewById(R.id.btn_alipay).performClick();
        Intent ok = next(RechargeOkActivity.class);
        assertEquals("支付成功", latestToast());
        // Paying ¥10 earns 10 points. Since this is the card's only purchase, the total equals the
        // points earned.
        assertEquals("10", ok.getStringExtra("point"));
        assertEquals("10", ok.getStringExtra("total_point"));
        // 2000000000 before, plus the 1G package's 1000000000.
        assertEquals(3000000000L, card.totalFlux);
        assertTrue(r.isFinishing());
    }

    @Test
    public void wechatPayFromH5ShowsThePaidResult() throws Exception {
        signedInWithCard();
        weChatInstalled();
        WXAPIFactory.setPaid(true);
        h5RechargeAndGoPay().findViewById(R.id.btn_wx).performClick();
        start(WXPayEntryActivity.class, next(WXPayEntryActivity.class));
        // WXPayEntryActivity passes the payment result on to RechargeResultActivity, whose title
        // tells paid from unpaid.
        assertEquals("支付成功", title(start(RechargeResultActivity.class, next(RechargeResultActivity.class))));
    }

    @Test
    public void rechargeOkShowsPointsAndItsButtonShowsThePointShop() throws Exception {
        signedInWithCard();
        startBox().setIccid(CARD);
        MainUI main = openMainUISignedIn(null).get();
        PayTask.setPaid(true);
        RechargeH5Activity h5 = h5RechargeAndGoPay();
        h5.findViewById(R.id.btn_alipay).performClick();
        RechargeOkActivity ok = start(RechargeOkActivity.class, next(RechargeOkActivity.class));
        // A paid order from H5 finishes the H5 screen once the success screen is started.
        assertTrue(h5.isFinishing());
        assertEquals("获得10积分，共有10积分", text(ok, R.id.point_msg));
        ok.findViewById(R.id.btn_upgrade).performClick();
        idle();
        assertTrue(ok.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_pointShop)).isChecked());
        // Besides checking the point-shop tab, the button makes the mall WebView run
        // right_change().
        assertEquals("javascript:right_change()", shadowOf((WebView) main.findViewById(R.id.wv_mall)).getLastLoadedUrl());
    }

    @Test
    public void myOrdersTopayOpensH5RechargeForThatCard() throws Exception {
        signedInWithCard();
        startBox().setIccid(CARD);
        MainUI main = openMainUISignedIn(null).get();
        tab(main, R.id.rb_personCenter);
        main.findViewById(R.id.tv_orders).performClick();
        OrderH5Activity orders = start(OrderH5Activity.class, next(OrderH5Activity.class));
        assertTrue(shadowOf(orders.webView).getLastLoadedUrl().contains("/fluxes/orders/users?token="
                + AppUtil.getPreferences(app()).getString("token", "")));
        ((OrderH5Activity.JsInteration) tanlu(orders.webView)).topay("{\"iccid\":{\"iccid\":\"" + CARD + "\"}}");
        // topay reads the nested iccid object and opens H5 recharge for that one card, then
        // finishes the orders screen.
        assertEquals(Arrays.asList(CARD), next(RechargeH5Activity.class).getStringArrayListExtra("card_list"));
        assertTrue(orders.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void newUserOffersListPackagesAndShowThePointShop() throws Exception {
        signUp("13800080001", "pw1234");
        MainUI main = openMainUISignedIn(null).get();
        SubActivity sub = start(SubActivity.class, new Intent().putExtra("wcurl", "about:blank"));
        ((SubActivity.JsInteration) tanlu((WebView) sub.findViewById(R.id.wv_content))).GoPay();
        NewUserActivities offers = start(NewUserActivities.class, next(NewUserActivities.class));
        ListView list = offers.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 5);
        // Lays out the rows so that getChildAt returns real views.
        shadowOf(list).populateItems();
        assertEquals("￥5 1个月 500M ", row(list.getChildAt(0)));
        assertEquals("￥150 1年 20G 超值", row(list.getChildAt(4)));
        // xhdpi has a density of 2, so 11dp becomes 22 px.
        assertEquals(22f, ((TextView) list.getChildAt(4).findViewById(R.id.txt_size)).getTextSize(), 0); // 11dp
        offers.findViewById(R.id.btn_manual_query).performClick();
        assertTrue(offers.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_pointShop)).isChecked());
    }

    @Test
    public void severalCardsShowEachCardsLeftAndThePriceTimesTheCards() throws Exception {
        signedInWithCard();
        server.addCard(CARD2, 1000000000L, 200000000L, "2030-01-01");
        // CARD keeps its alias suffix and CARD2 has none; each is shown just as it was passed in.
        RechargeActivity r = nativeRecharge(CARD + "(车载)", CARD2);
        ListView left = r.findViewById(R.id.lv_traffic_left), list = r.findViewById(R.id.listView);
        waitFor(() -> left.getCount() == 2);
        shadowOf(left).populateItems();
        assertEquals(CARD + "(车载) 剩余流量:1.5GB", ((TextView) left.getChildAt(0).findViewById(R.id.tv)).getText().toString());
        // CARD2 has 1000000000 total and 200000000 used, which is shown as 800MB.
        assertEquals(CARD2 + " 剩余流量:800MB", ((TextView) left.getChildAt(1).findViewById(R.id.tv)).getText().toString());
        // With more than one card, the single-card detail panel is hidden and the per-card list
        // takes its place.
        assertEquals(View.GONE, r.findViewById(R.id.rl_traffic_detail).getVisibility());
        shadowOf(list).performItemClick(2);
        // Row 2 costs 25.0 per card; times two cards gives ¥50.0.
        assertEquals("¥50.0(25.0x2)", text(r, R.id.tv_total));
        // A second click on the chosen row unselects it. The total falls to ¥0, and recharging
        // then asks for a package.
        shadowOf(list).performItemClick(2);
        assertEquals("¥0", text(r, R.id.tv_total));
        withText(r.getWindow().getDecorView(), "立即充值").performClick();
        assertEquals("请选择套餐", latestToast());
    }

    @Test
    public void unpaidOrUninstalledPaymentsFailOnBothScreens() throws Exception {
        signedInWithCard();
        RechargeActivity r = nativeRecharge(CARD);
        shadowOf((ListView) r.findViewById(R.id.listView)).performItemClick(1);
        withText(r.getWindow().getDecorView(), "立即充值").performClick();
        // The payment result was not set to paid here, so the Alipay payment fails.
        r.findViewById(R.id.btn_alipay).performClick();
        waitForToast("支付失败");
        WXAPIFactory.setWXAppInstalled(true);
        r.findViewById(R.id.btn_wx).performClick();
        start(WXPayEntryActivity.class, next(WXPayEntryActivity.class));
        assertEquals("支付结果", title(start(RechargeResultActivity.class, next(RechargeResultActivity.class))));

        RechargeH5Activity h5 = h5RechargeAndGoPay();
        h5.findViewById(R.id.btn_wx).performClick();
        assertEquals("亲，请先安装微信", latestToast());
        h5.findViewById(R.id.btn_alipay).performClick();
        waitForToast("支付失败");
        // needActive makes the server refuse the order with the card-not-active toast.
        card.needActive = true;
        h5.findViewById(R.id.btn_alipay).performClick();
        waitForToast("卡未激活");
        // No failed attempt changed the card; totalFlux is still 2000000000.
        assertEquals(2000000000L, card.totalFlux);
        // Failed payments leave both screens open for another try.
        assertTrue(!r.isFinishing() && !h5.isFinishing());
    }

    @Test
    public void subPageGoPayNeedsSignInThenOpensRechargeForTheBoxCard() throws Exception {
        SubActivity sub = start(SubActivity.class, new Intent().putExtra("wcurl", "about:blank"));
        SubActivity.JsInteration tanlu = (SubActivity.JsInteration) tanlu((WebView) sub.findViewById(R.id.wv_content));
        tanlu.GoPay();
        // Before anyone signs in, GoPay only shows a toast and starts nothing.
        waitForToast("请确保已完成登录!");
        signedInWithCard();
        startBox().setIccid(CARD);
        // GoPay takes the card to recharge from the box's current device id.
        assertEquals(CARD, connectBox().getCurrentDeviceId());
        tanlu.GoPay();
        assertEquals(Arrays.asList(CARD), next(RechargeActivity.class).getStringArrayListExtra("card_list"));
    }

    @Test
    public void oneAliasedCardListsItsPackagesAndPaysForTheRowChosenThoughItsViewIsReused() throws Exception {
        signedInWithCard();
        RechargeActivity r = nativeRecharge(CARD + "(车载)");
        ListView list = r.findViewById(R.id.listView);
        shadowOf(list).performItemClick(1); // 1G, ¥10
        list.getAdapter().getView(3, list.getChildAt(1), list); // scrolling hands the chosen row's view to the 6G package
        withText(r.getWindow().getDecorView(), "立即充值").performClick();
        PayTask.setPaid(true);
        r.findViewById(R.id.btn_alipay).performClick();
        next(RechargeOkActivity.class);
        // 3000000000 shows that the 1G row the user chose was paid. The 6G package that now owns
        // the reused view was not.
        assertEquals(3000000000L, card.totalFlux);
    }

    @Test
    public void h5RechargeAndOrdersGoBackOnePagePerPressAndShowOneLoadingDialog() throws Exception {
        RechargeH5Activity h5 = start(RechargeH5Activity.class,
                new Intent().putStringArrayListExtra("card_list", new ArrayList<String>(Arrays.asList(CARD))));
        // Both H5 screens get the same checks; the orders screen is started with no intent.
        for (WebView w : new WebView[]{h5.webView, start(OrderH5Activity.class, null).webView}) {
            // Three entries give the WebView a history to go back within.
            for (String page : new String[]{"about:a", "about:b", "about:c"}) shadowOf(w).pushEntryToHistory(page);
            back(w); // one back press, down then up
            // One back press moves exactly one page back instead of leaving the screen.
            assertEquals(1, shadowOf(w).getGoBackInvocations());
            WebViewClient c = shadowOf(w).getWebViewClient();
            c.onPageStarted(w, "about:b", null); // a redirect starts the load again before it finishes
            c.onPageStarted(w, "about:c", null);
            c.onPageFinished(w, "about:c");
            // Two page starts and one finish leave no loading dialog showing, so the repeated
            // start does not stack a second dialog.
            assertNull(showing(""));
        }
    }
}
