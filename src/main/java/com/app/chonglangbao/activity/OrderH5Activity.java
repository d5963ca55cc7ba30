/*
 * Shows the user's order list as a web page in a WebView created in code and placed in fl_content.
 * The load URL carries the saved token, the app name, the installed versionName and the platform.
 * Back steps through web history before leaving the screen, and horizontal flings call the page's
 * left_change or right_change scripts. A single loading dialog is shown on every page start and
 * dismissed on finish, and a failed load is replaced by a bundled asset page. The page can call
 * the "tanlu" object, whose topay opens RechargeH5Activity for the order's card and closes this
 * screen.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.model.OrderNoPayBean;
import com.app.chonglangbao.utils.AppUtil;
import com.google.gson.Gson;

import java.util.ArrayList;

public class OrderH5Activity extends HeaderPanelActivity {
    /**
     * Back is consumed while the WebView has history and steps back one page; every other key, and
     * Back on the first page, goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean answer;

        if(keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            webView.goBack();
            answer=true;
        }else{
            answer=super.onKeyDown(keyCode, event);
        }
        return answer;
    }
    /**
     * Created lazily on the first page start and reused for every later load.
     */
    Dialog dialog;
    protected FrameLayout fl_content;
    WebView webView;
    String version;
    /**
     * 手势监听类
     */
    private GestureDetector gestureDetector;
    /**
     * 监听手势
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){


        /**
         * 抬起手指时执行
         */
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * 手指拖动事件执行
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // These are position differences between the two events, not velocities. Mostly
            // vertical flings are ignored; horizontal ones must move more than 20 pixels. For
            // example, 100 right and 30 down calls goLeft.
            float xverlocity = e2.getX()-e1.getX();
            float yverlocity = e2.getY()-e1.getY();
            if(Math.abs(yverlocity)>Math.abs(xverlocity)){
            }else{
                if(xverlocity>20){
                    OrderH5Activity.this.goLeft();
                }else if(xverlocity<-20){
                    OrderH5Activity.this.goRight();

                }
            }
            // Returning false leaves the touch to the WebView's own scrolling.
            return false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_h5);

        fl_content=(FrameLayout)findViewById(R.id.fl_base_content_tag);
        // Reads this app's versionName to send in the query string.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
              info = manager.getPackageInfo(this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
            }
        version=info.versionName;
        webView=new WebView(this);
        gestureDetector=new GestureDetector(this,onGestureListener);


        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
                    // 按下时只接住返回键，抬起时再后退一页
                    return true;
                }else if (webView.canGoBack()
                        && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                    WebBackForwardList mWebBackForwardList = webView
                            .copyBackForwardList();
                    if (mWebBackForwardList.getCurrentIndex() > 0
                            && !mWebBackForwardList.getItemAtIndex(
                            mWebBackForwardList.getCurrentIndex() - 1).getUrl()
                            .contains("http://login")) {
                        webView.goBack();
                        return true;
                    }

                }
                return false;

            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Taking focus on finger-up lets the key listener above receive Back
                        // presses.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Every touch event feeds the gesture detector, which in turn drives the fling
                // handling.
                return gestureDetector.onTouchEvent(event);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // onPageStarted fires once per navigation, including redirects, so the same dialog
                // is shown rather than stacking new ones.
                if(dialog==null){
                    dialog=createLoadingDialog(null);
                }
                dialog.show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.dismiss();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {

                return super.shouldInterceptRequest(view, url);


            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);


                // Any load error replaces the failing page with the bundled test.html asset.
                view.loadUrl("file:///android_asset/test.html");

            }


        });

        SharedPreferences sharedPreferences=AppUtil.getPreferences(this);
        String token=sharedPreferences.getString("token","");
        // The token is read from the app preferences and is an empty string when none is saved;
        // all query values are joined directly into the URL.
        String uri=HttpRequestManager.getWCURL("/fluxes/orders/users"+"?token="+token+"&app=smarttree"+"&version="+version+"&platform="+"android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(uri);
        webView.addJavascriptInterface(new JsInteration(),"tanlu");
        webView.clearCache(true);
        // The WebView only becomes visible once it is added to the content frame.
        fl_content.addView(webView);
    }

    /**
     * Runs the page's right_change script; a leftward fling leads here.
     */
    public  void goRight(){
        String url = "javascript:right_change()";
        webView.loadUrl(url);

    }
    private void goLeft() {
        String url = "javascript:left_change()";
        webView.loadUrl(url);

    }



    /**
     * Exposed to the page as "tanlu". topay parses the page's JSON into OrderNoPayBean and passes
     * its nested iccid as a one-item "card_list" to RechargeH5Activity, then finishes this screen.
     */
    public class JsInteration{
        @JavascriptInterface
        public void topay(String str){
            Gson gson=new Gson();
            OrderNoPayBean orderNoPayBean=gson.fromJson(str,OrderNoPayBean.class);
            Intent i = new Intent(OrderH5Activity.this, RechargeH5Activity.class);
            Bundle bundle = new Bundle();
            ArrayList<String> t = new ArrayList<String>();
            t.add(orderNoPayBean.getIccid().getIccid());
            bundle.putStringArrayList("card_list", t);
            i.putExtras(bundle);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
        @JavascriptInterface
        public void GoRecharge(){

        }

    }

}
