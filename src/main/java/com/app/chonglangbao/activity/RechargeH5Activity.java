/*
 * Hosts a web page that lists data packages for the chosen cards and turns its pay request into a
 * native order and payment. onCreate builds the page URL from the stored token, the app version
 * and the card ids, and loads it into a WebView with a JavaScript bridge named "tanlu". The page
 * calls goPay with a JSON string, which is kept in the static info and handed to the main thread,
 * where choosePay slides up a payment sheet. Picking a method runs createOrder, which posts the
 * order and then pays through WeChat or, via aliPay and mPayHandler, through Alipay. A successful
 * Alipay payment fetches the earned points and opens RechargeOkActivity.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.H5RechargeBean;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.wxapi.WXPay;
import com.com.alipay.sdk.pay.demo.OrderInfo;
import com.google.gson.Gson;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeH5Activity extends HeaderPanelActivity{

    WebView webView;
    Dialog dialog;
    String version;
    /**
     * Holds the JSON string last passed to goPay. createOrder parses it, so it must be set before
     * a pay button is pressed. Being static, it outlives this activity instance.
     */
    public static String info = null;
    protected FrameLayout fl_content;
    View payView;
    // 添加一些流量卡iccid
    public static final String EXT_CARDLIST = "card_list";
    // 支付方式
    static final int WX_PAY = 1;
    /**
     * Values passed to createOrder to choose the payment route. Anything other than WX_PAY goes to
     * Alipay.
     */
    static final int ALI_PAY = 2;
    /**
     * Card strings from the launching intent, each an id optionally followed by "(vendor)".
     */
    private static ArrayList<String> selectCardList;
    /**
     * Card strings taken from the page's JSON, replaced on every createOrder call.
     */
    private static ArrayList<String> cardList;
    /**
     * Token from the Alipay create response. It is set on the pay thread before the payment starts
     * and read back in mPayHandler once the payment ends.
     */
    private static String payTocken;
    /**
     * Message.what tag that mPayHandler matches to recognise the Alipay result.
     */
    private static final int RQF_PAY = 273;

    /**
     * Back steps through the WebView history first. Only when there is no history does the
     * activity's default handling run, which closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_h5);

        fl_content = (FrameLayout) findViewById(R.id.fl_base_content_tag);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = info.versionName;
        // Touches are fed to this detector by the touch listener set on the WebView below.
        gestureDetector = new GestureDetector(this, onGestureListener);
        webView = new WebView(this);

        // 返回键在网页内后退，上一页为登录页时不后退
        webView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean back = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN  && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    // 按下时只接住返回键，抬起时再后退一页
                    back = true;
                }else if (webView.canGoBack()  && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                    // Reads the history entry just before the current one. An index of 0 means
                    // there is nothing earlier, so no step back is taken and the key is not
                    // consumed.
                    if (mWebBackForwardList.getCurrentIndex() > 0	&& (!mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().contains("http://login"))) {
                        webView.goBack();
                        back = true;
                    }
                }
                // Returning false passes the key on, so an unconsumed back reaches the default
                // handling.
                return back;
            }});
         webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // show loading
                if (dialog == null) {
                    // One dialog is created lazily and reused for every page load, so redirects
                    // show it again instead of stacking new dialogs.
                    dialog = createLoadingDialog(null);
                }
                dialog.show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // The bridge is registered again after every finished load, in addition to the
                // registration in onCreate.
                webView.addJavascriptInterface(new JsInteration(), "tanlu");
                // hideloading
                dialog.dismiss();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with a bundled asset page.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 在这里显示自定义错误页
                view.loadUrl("file:///android_asset/test.html");
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focusing the WebView on finger-up lets it receive the key events that its key
                // listener handles.
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                // The detector's listener returns false for flings and taps, as does the default
                // onDown. Touches are therefore not consumed here and still reach the WebView.
                return gestureDetector.onTouchEvent(event);
            }
        });
        SharedPreferences sp = AppUtil.getPreferences(this);
        // The token defaults to an empty string when none is stored, and is then sent empty in the
        // URL.
        String token = sp.getString("token", "");
        // 返回arrayList<iccid(vendor)>集合
        selectCardList = getIntent().getStringArrayListExtra(EXT_CARDLIST);
        ArrayList<String> iccid = new ArrayList<String>();
        ArrayList<String> vendor = new ArrayList<String>();
        // Each entry is split at "(". For "123(ab)", splits is ["123", "ab)"], giving iccid "123"
        // and, after the last character is dropped, vendor "ab". An entry without "(" gets an
        // empty vendor. The intent must carry the list, since its size is read directly.
        for (int i = 0; i < selectCardList.size(); i ++) {
            String userCard = selectCardList.get(i);
            String[] splits = userCard.split("[(]");
            iccid.add(splits[0].trim());
            vendor.add(splits.length>1?splits[1].substring(0, splits[1].length()-1):"");
        }
        // The list's toString wraps and separates the entries. ["123", "456"] becomes "[123,
        // 456]", then "[123,456]" without spaces, then "123,456" once the brackets are cut. An
        // empty list ends as "".
        String iccids = iccid.toString();
        String replace = iccids.replace(" ", "");
        iccids = replace.substring(1, replace.length() - 1);

        String category = vendor.toString();
        String substring = category.substring(1, category.length() - 1);

        String requestUrl_BuyFlux = "/fluxes/items?token="+token+"&app=smarttree&version="+version+"&platform=android&iccid="+iccids;
        String URL = HttpRequestManager.getWCURL(requestUrl_BuyFlux);

        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        // JavaScript is enabled and the bridge added before loadUrl, so the first page can already
        // call it.
        webView.addJavascriptInterface(new JsInteration(), "tanlu");
        webView.loadUrl(URL);
        webView.clearCache(true);
        fl_content.addView(webView);
    }

    /**
     * Methods exposed to page script under the name tanlu. They run off the main thread, so each
     * only posts a Message whose arg1 picks the action in mHandler.
     */
    public class JsInteration {
        @JavascriptInterface
        public void Buy() {
            Message message=new Message();
            message.arg1=1;
            mHandler.sendMessage(message);
        }
        @JavascriptInterface
        public void GoRecharge() {
            Message message=new Message();
            message.arg1=2;
            mHandler.sendMessage(message);
        }
        @JavascriptInterface
        public void goPay(String str) {
            // info is written before the message is sent, so the main thread reads the new JSON
            // when it handles code 3.
            info = str;
            Message message=new Message();
            message.arg1=3;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Created on the main thread while the activity is constructed, so the bridge's messages are
     * handled on the UI thread. Codes 1 and 2 take no action.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1:// 购买
                    break;
                case 2:// 前往充值
                    
                    break;
                case 3:// 支付
                    choosePay();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 选择支付方式
     */
    void choosePay(){
        // A ViewStub can be inflated only once, so the sheet and its listeners are set up on the
        // first call and reused afterwards.
        if(payView==null){
            payView = ((ViewStub) findViewById(R.id.pay_view)).inflate();
            // Tapping the sheet's background slides it down by its own height over 500 ms and
            // hides it when the animation ends.
            payView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    TranslateAnimation translateAnimation = new TranslateAnimation(
                        0f, 0f,  0f, payView.getHeight());
                    translateAnimation.setDuration(500);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            payView.clearAnimation();
                            payView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    payView.startAnimation(translateAnimation);
                }
            });
            findViewById(R.id.btn_wx).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // WeChat payment needs the WeChat app. Without that package installed, a toast
                    // is shown and no order is created.
                    boolean isWxInstall=AppUtil.isApkInstalled(RechargeH5Activity.this, "com.tencent.mm");
                    if(!isWxInstall){
                        AppUtil.showTst(getApplicationContext(), "亲，请先安装微信");
                        return;
                    }
                    createOrder(WX_PAY);
                }
            });
            findViewById(R.id.btn_alipay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createOrder(ALI_PAY);
                }
            });
        }
        payView.setVisibility(View.VISIBLE);

        // Every call, including repeats, slides the sheet up over 500 ms from one own height below
        // its place (RELATIVE_TO_SELF 1 to 0). fillAfter keeps it at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,  Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,  Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        payView.startAnimation(translateAnimation);
    }

    /**
     * 生成流量订单
     * @param pay  1-微信支付, 2-支付宝支付
     */
    private void createOrder(final int pay) {

        // Parses the JSON saved by goPay. The bean supplies the package id, the cards, the total
        // price and the order description.
        Gson gson = new Gson();
        final H5RechargeBean h5RechargeBean = gson.fromJson(info, H5RechargeBean.class);
        cardList = h5RechargeBean.getIccids();

        HttpClientUtil clUtil = HttpClientUtil.getInstance(getApplicationContext());
        final Dialog dialog = createLoadingDialog("生成支付订单中...");
        dialog.show();
        HashMap<String, Object> maps = new HashMap<String, Object>();
        maps.put("item_id", h5RechargeBean.getPackageid());
        String iccid = "";
        // Builds a comma-led list with any "(vendor)" suffix dropped, then cuts the leading comma.
        // ["123(ab)", "456"] gives ",123,456" and then "123,456".
        for (String card : cardList) {
            iccid += ","+ card.split("[(]")[0].trim();
        }
        iccid = iccid.substring(1,iccid.length());
        maps.put("iccid", iccid);
        clUtil.post(HttpRequestManager.getWCURL("/v1/fluxes/orders/create"), maps, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean success, JSONObject data, Throwable throwable) {
                // The loading dialog is dismissed first, whatever the outcome.
                dialog.dismiss();
                if (success) {
                    try {
                        OrderInfo orderInfo = new OrderInfo();
                        JSONArray orders = data.optJSONArray("orders");
                        orderInfo.price = h5RechargeBean.getTotal_price();
                        orderInfo.desc = h5RechargeBean.getOrder_desc();
                        // Each returned order id is appended with a trailing comma, so ids 7 and 8
                        // add "7,8,", and the final comma is then cut.
                        for (int i = 0; i < orders.length(); i++) {
                            orderInfo.mOrderId += orders.optJSONObject(i).optString("id") + ",";
                        }
                        orderInfo.mOrderId = orderInfo.mOrderId.substring(0, orderInfo.mOrderId.length() - 1);
                        // The sheet is hidden only after the chosen payment call returns without
                        // throwing.
                        if (pay == WX_PAY) {
                            WXPay.create(RechargeH5Activity.this).pay(orderInfo);
                        } else {
                            aliPay(orderInfo);
                        }
                        payView.clearAnimation();
                        payView.setVisibility(View.GONE);

                    } catch (Exception e) {
                        // Any exception while reading the response or starting the payment ends
                        // here with a generic failure toast.
                        AppUtil.showTst(getApplicationContext(), "支付失败");
                    }

                } else {
                    String msg = null;
                    String message = null;
                    try {
                        // A failure whose message field equals the not-activated text gets its own
                        // toast. Any other message shows the generic order failure, and so does a
                        // missing field, through the JSONException branch.
                        message = data.getString("message");
                        msg = "卡未激活";
                        if (msg.equals("" + message)) {
                            Toast.makeText(getApplicationContext(), "卡未激活", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "生成订单失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "生成订单失败", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo
     */
    private void aliPay(OrderInfo orderInfo) {
        HttpClientUtil clUtil = HttpClientUtil.getInstance(getApplicationContext());
        HashMap<String, Object> maps = new HashMap<String, Object>();
        final Dialog dialog = createLoadingDialog("拉起支付界面中...");
        dialog.show();
        // Asks the server for the Alipay request string for the comma-joined order ids.
        maps.put("order_id", orderInfo.mOrderId);
        clUtil.post(HttpRequestManager.getWCURL("/v1/pay/alipay/create"), maps, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean success, JSONObject data, Throwable throwable) {
                dialog.dismiss();
                if (success) {
                    final JSONObject response = data;
                    // PayTask.pay blocks until the Alipay flow finishes, so it runs on a new
                    // thread. Its result is sent back to mPayHandler on the main thread.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask pay = new PayTask(RechargeH5Activity.this);
                            String result = null;
                            try {
                                String info = response.getString("pay_info");
                                // The token is stored before paying, so mPayHandler can fetch the
                                // points once the result arrives.
                                setPayTocken(response.getString("token"));
                                result = pay.pay(info);
                            }catch (Exception e){
                            }
                            // If reading the response or paying throws, result stays null and
                            // mPayHandler reports a failure.
                            Message msg = new Message();
                            msg.what = RQF_PAY;
                            msg.obj = result;
                            mPayHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } else {
                    AppUtil.showTst(getApplicationContext(), "支付信息错误");
                }
            }
        });
    }

    /**
     * 支付宝支付接收异步返回
     */
    private Handler mPayHandler = new Handler() {
        // Only a result string that begins with resultStatus={9000} counts as success. null or any
        // other result logs a failure event and shows a failure toast.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RQF_PAY:
                    String resultInfo = (String) msg.obj;
                    if (resultInfo != null && resultInfo.startsWith("resultStatus={9000}")) {
                        Properties properties = new Properties();
                        properties.setProperty("name", "pay_success");
                        StatService.trackCustomKVEvent(RechargeH5Activity.this, "ali_pay", properties);
                        AppUtil.showTst(getApplicationContext(), "支付成功");
                        // Points are looked up with the token saved on the pay thread.
                        getPointByTocken(getPayTocken());
                    } else {
                        Properties properties = new Properties();
                        properties.setProperty("name", "pay_failure");
                        StatService.trackCustomKVEvent(RechargeH5Activity.this, "ali_pay", properties);
                        AppUtil.showTst(getApplicationContext(), "支付失败");
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * On success, opens the result screen with the earned and total points and finishes this
     * activity. If the call fails, it opens the same screen with the unknown placeholder for both.
     * A response without those fields only logs the JSONException and leaves this screen open.
     */
    private void getPointByTocken(String payTocken) {
        CLBManager.instance(this).getPointByTocken(this, payTocken, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean success, JSONObject data, Throwable throwable) {
                if (success) {
                    JSONObject resp = data;
                    try {
                        String point = resp.getString("point");
                        String total_point = resp.getString("total_point");
                        // CLEAR_TOP removes activities above an existing RechargeOkActivity in the
                        // task instead of stacking another one.
                        startActivity(new Intent(RechargeH5Activity.this,RechargeOkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                            putExtra("notifyUpdate", false).putExtra("point", point).putExtra("total_point", total_point));
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    startActivity(new Intent(RechargeH5Activity.this,RechargeOkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                        putExtra("notifyUpdate", false).putExtra("point", "未知").putExtra("total_point", "未知"));
                    finish();
                }
            }
        });
    }

    public static String getPayTocken() {
        return payTocken;
    }

    public static void setPayTocken(String payTocken) {
        RechargeH5Activity.payTocken = payTocken;
    }

    // ////////监听手势/////////////////////////////
    private GestureDetector gestureDetector;
    /**
     * Both overrides return false, so this detector never consumes a touch.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x = e2.getX() - e1.getX();
            float y = e2.getY() - e1.getY();
            if (Math.abs(y) > Math.abs(x)) {
            }
            return false;
        }

        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }
    };
    // ///////////////////////////////////////////
}
