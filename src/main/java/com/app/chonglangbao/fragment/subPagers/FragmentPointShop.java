/*
 * Shows the points mall web page in a WebView, loading a URL built from the stored token, the
 * current device id and the "mainssid" preference value. The header's left view toggles the
 * sliding menu and its right view reloads the page. initData configures the WebView and registers
 * a JavaScript bridge named "tanlu", through which the page can open URLs in a new SubActivity or
 * show toasts. Horizontal flings call page JavaScript functions. initData must run before refresh,
 * because only the WebViewClient it installs dismisses the loading dialog that refresh shows.
 */
package com.app.chonglangbao.fragment.subPagers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.activity.SubActivity;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;

public class FragmentPointShop extends BaseTagPage {

	/**
	 * Created in initData; the touch listener feeds every event to it, so touches before initData
	 * have no detector.
	 */
	private GestureDetector gestureDetector;
	// 弹出框对象
	Dialog mDialog;
	WebView webView;
	/**
	 * Snapshot of the history, retaken on every back key event so the previous entry's URL is
	 * current.
	 */
	WebBackForwardList mWebBackForwardList;
	View root_mall;
	HeaderPanel mHeaderPanel;

	public FragmentPointShop(MainUI mainUI) {
		super(mainUI);
		root_mall = View.inflate(mainUI, R.layout.fragment_mall, null);
		webView = (WebView) root_mall.findViewById(R.id.wv_mall);

		mHeaderPanel = (HeaderPanel) root_mall.findViewById(R.id.headerPanel);

		// 左边模块点击事件，直接打开左边
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainUI.getSlidingMenu().toggle();
			}
		});
		// Clears the right header text; the right view still reacts to clicks for refresh.
		mHeaderPanel.setRightText("");
		// 刷新模块点击事件,直接重新加载url
		mHeaderPanel.getRightView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

	}

	/**
	 * 刷新，重新加载商城页面
	 */
	public void refresh() {

		// The initial load in initData shows no dialog, so this field may still be null when the
		// first page finishes.
		mDialog = createLoadingDialog(null);
		mDialog.show();
		// Missing preferences become empty strings, so the URL is still built with empty parameter
		// values.
		String token = AppUtil.getPreferences(mMainUI).getString("token", "");
		String currentIccid = CLBManager.instance(mMainUI)
				.getCurrentDeviceId();
		String mainIccid = mMainUI
				.getSharedPreferences("mainssid", Activity.MODE_PRIVATE)
				.getString("mainssid", "");
		String wcurl = HttpRequestManager.getWCURL("/mall/list2?token=" + token
				+ "&app=smarttree&version=" + version
				+ "&platform=android&currentIccid=" + currentIccid
				+ "&mainIccid=" + mainIccid);
		webView.loadUrl(wcurl);

	}

	@Override
	public void initData() {
		super.initData();
		gestureDetector = new GestureDetector(mMainUI, onGestureListener);
		// Together with clearCache below, every load fetches the page from the network instead of
		// a stored copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back arrives as a down event and an up event; the going back happens on the down
				// event, and the up event is consumed here so it does not reach the activity as a
				// second back press.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& webView.canGoBack()) {
					return true; // 按下时已后退
				}
				if (webView.canGoBack()
						&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					mWebBackForwardList = webView.copyBackForwardList();
					// 上一页不是登录页时才后退
					if (mWebBackForwardList.getCurrentIndex() > 0
							&& !mWebBackForwardList
									.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1)
									.getUrl().contains("http://login")) {
						webView.goBack();
						return true;
					}
				}
				return false;
			}

		});

		// An up event gives the WebView focus so it can receive key events such as back.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// The fling handler always returns false, so the WebView still handles scrolling
				// and taps itself.
				return gestureDetector.onTouchEvent(ev);
			}
		});
		webView.clearCache(true);
		webView.setWebViewClient(new WebViewClient() {
			// 页面开始
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return super.shouldInterceptRequest(view, url);
			}

			// 页面超链接处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("taobao")) {
				}
				return false;// 返回false：点击链接会在当前webview中跳转
			}

			// 页面结束
			@Override
			public void onPageFinished(WebView view, String url) {
				// The null check covers pages that finish loading before refresh has ever created
				// a dialog.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}

			// 页面加载错误时，加载本地html错误提示面板
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the current page with the bundled asset page.
				view.loadUrl("file:///android_asset/test.html");
			}

		});
		String token = AppUtil.getPreferences(mMainUI).getString("token", "");
		String currentIccid = CLBManager.instance(mMainUI)
				.getCurrentDeviceId();
		String mainIccid = mMainUI
				.getSharedPreferences("mainssid", Activity.MODE_PRIVATE)
				.getString("mainssid", "");
		String wcurl = HttpRequestManager.getWCURL("/mall/list2?token=" + token
				+ "&app=smarttree&version=" + version
				+ "&platform=android&mainIccid=" + mainIccid + "&currentIccid="
				+ currentIccid);
		webView.loadUrl(wcurl);
		// Page scripts reach the JsInteration methods under the name "tanlu".
		webView.addJavascriptInterface(new JsInteration(), "tanlu");

		fl_content.addView(root_mall);
		// Publishes this fragment and its WebView in static fields so other code can reach them.
		CLBApp.fragmentPointShop = this;
		CLBApp.webView = webView;

	}

	public class JsInteration {// 本地JS接口本地来实现

		@JavascriptInterface
		public void onSumResult(int result) {

		}

		@JavascriptInterface
		public void GoUrl(String url) {
			// Bridge methods run on a thread other than the one that created mHandler, so the
			// activity is started through mHandler rather than from here.
			Log.e("GoUrl", url);

			Message msg = new Message();
			msg.arg1 = 1;
			msg.obj = url;
			mHandler.sendMessage(msg);

		}

		@JavascriptInterface
		public void toastMessage(String message) {// 起的是提示作用
			Toast.makeText(mMainUI,
					message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created with the looper of the thread that builds the fragment; arg1 value 1 marks a URL
	 * sent by GoUrl.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				String url = (String) msg.obj;
				Log.e("EEEEE", "GoUrl url---:" + url);

				// The page passes a path, which getWCURL turns into the full address passed to
				// SubActivity as the "wcurl" extra.
				String wcurl = HttpRequestManager.getWCURL(url);
				// 在新页面中打开
				 Intent intent = new Intent(mMainUI,SubActivity.class);
				 intent.putExtra("wcurl", wcurl);
				 mMainUI.startActivity(intent);
				 mMainUI.overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
				
				break;
			default:
				break;
			 }

		};
	};

	public void goRight() {
		String call = "javascript:right_change()";

		webView.loadUrl(call);
	}

	private void goLeft() {
		String call = "javascript:left_change()";

		webView.loadUrl(call);
	}

	// 左右滑动
	private android.view.GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Example: a fling from x=100 to x=150 with a vertical change of 10 gives t_x=50,
			// which passes the 20-pixel threshold and calls left_change() in the page.
			float t_x = e2.getX() - e1.getX();
			float t_y = e2.getY() - e1.getY();
			// 判断滑动一下向上和向下走。如果绝对值的X大于绝对值Y ,那就是向左右滑动，否则更像是上下滑动。此时我们并不想处理，所以我在下面的if的条件之中左右滑动了
			if (Math.abs(t_y) > Math.abs(t_x)) {
				return false;
			} else if (t_x > 20f) {
				goLeft();
			} else if (t_x < -20f) {
				goRight();
			}
			return false;
		}

	};

}
