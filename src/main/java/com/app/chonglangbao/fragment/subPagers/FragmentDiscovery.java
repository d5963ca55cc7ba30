/*
 * Shows the discovery feed in a WebView and ties it to native screens. initData builds the feed
 * URL from the saved token and app version, sets up gestures, back-key handling and a
 * WebViewClient, and registers a JS bridge named 'tanlu'. It then loads the URL and attaches the
 * discovery layout to the base page's content frame. Links other than the feed or the discover
 * root open in SubActivity. Horizontal flings call page JavaScript. Bridge calls are posted to
 * mHandler, which opens the point-shop tab, starts goRecharge, or opens a URL in SubActivity.
 */
package com.app.chonglangbao.fragment.subPagers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.activity.NewUserActivities;
import com.app.chonglangbao.activity.SubActivity;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;

import java.util.List;

public class FragmentDiscovery extends BaseTagPage {

	View root_discovery;
	/**
	 * Separate from the base class field of the same name: this one is found in the discovery
	 * layout, and the constructor wires its buttons.
	 */
	HeaderPanel mHeaderPanel;
	WebView webView;
	private GestureDetector gestureDetector;
	/**
	 * Static, so every new instance overwrites it; the bridge registered by any later initData
	 * posts to the mHandler of the most recently constructed page.
	 */
	private static JsInteration jsInteration;
	private Dialog dialog;
	WebBackForwardList mWebBackForwardList;
	List<BindCard.CardsEntity> cards;

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only flings more horizontal than vertical count, and only beyond 20 pixels. A swipe
			// from x=100 to x=50 gives x=-50 and calls goRight; one from 100 to 90 does nothing.
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			if (Math.abs(y) > Math.abs(x)) {
			} else {
				if (x > 20) {
					goLeft(webView);
				} else if (x < -20) {
					goRight(webView);
				}
			}
			return false;
		}
	};

	/**
	 * Dispatches on arg1, not what. Bridge methods are called by WebView on a background thread,
	 * so this handler is how their work reaches the thread that created the page.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				mMainUI.getMainMenuFragment().switchPage(2);
				break;
			case 2:
				goRecharge();
				break;
			case 3:
				String url = (String) msg.obj;
				Log.e("EEEEE", "GoUrl url---:" + url);
				// GoUrl passes a path that getWCURL turns into a full address, whereas
				// shouldOverrideUrlLoading forwards URLs unchanged.
				String wcurl = HttpRequestManager.getWCURL(url);
				Intent intent = new Intent(mMainUI, SubActivity.class);
				intent.putExtra("wcurl", wcurl);
				mMainUI.startActivity(intent);
				mMainUI.overridePendingTransition(R.anim.next_enter_anim,R.anim.next_exit_anim);
				break;
			}
		}
	};
	int record=0;

	public FragmentDiscovery(MainUI context) {
		super(context);
		// Not attached here; initData adds it to fl_content, which the base constructor already
		// created.
		root_discovery = View.inflate(context, R.layout.fragment_discovery,
				null);
		webView = (WebView) root_discovery.findViewById(R.id.wv_discovery);
		jsInteration = new JsInteration();

		mHeaderPanel = (HeaderPanel) root_discovery
				.findViewById(R.id.headerPanel);
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainUI.getSlidingMenu().toggle();
			}
		});
		// The right header text is emptied, but tapping the right view still reloads the feed.
		mHeaderPanel.setRightText("");
		mHeaderPanel.getRightView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Rebuilds the feed URL with the token saved at this moment, so a changed login is picked up.
	 * The dialog shown here is dismissed in onPageFinished.
	 */
	public void refresh(){
		dialog = createLoadingDialog(null);
		dialog.show();
		String token = AppUtil.getPreferences(mMainUI).getString("token", "");
		String wcurl = HttpRequestManager.getWCURL("/discover/list2?token="+token+"&app=smarttree&version="+version+"&platform=android");
		
		webView.loadUrl(wcurl);
	}
	@Override
	public void initData() {
		super.initData();
		
		// wcurl is final because the WebViewClient below compares every link against this exact
		// string, token included.
		String token = AppUtil.getPreferences(mMainUI).getString("token", "");
		final String wcurl = HttpRequestManager.getWCURL("/discover/list2?token="+token+"&app=smarttree&version="+version+"&platform=android");
	
		gestureDetector = new GestureDetector(mMainUI, onGestureListener);

		// Caching is off, so every load fetches the feed from the network again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.onResume();
		// A back key-down is consumed and steps back when the page has history; other keys return
		// false and get the WebView's normal handling.
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isPreated = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& FragmentDiscovery.this.webView.canGoBack()) {// 表示按返回键
					FragmentDiscovery.this.webView.goBack(); // 后退
				} else {
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& FragmentDiscovery.this.webView.canGoBack()
							&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 抬起时不再后退
						mWebBackForwardList = webView.copyBackForwardList();

						/*
						 * mWebBackForwardList.getCurrentIndex() 当前停留的页面在历史记录中的索引，
						 * 0为历史记录开始处，每跳转到一个新页面+1
						 * mWebBackForwardList.getItemAtIndex(i).getUrl
						 * 得到历史记录中i索引处的url地址
						 */
						if (mWebBackForwardList.getCurrentIndex() > 0
								&& !mWebBackForwardList
										.getItemAtIndex(
												mWebBackForwardList
														.getCurrentIndex() - 1)
										.getUrl()
										.contains("http://login")) {
							if (FragmentDiscovery.this.record!=9) {
								FragmentDiscovery.this.webView.goBack();
							}
							return isPreated;
						}
					}
					isPreated = false;
				}
				return isPreated;
			}
		});

		// Focus is requested on finger-up so page inputs can take keyboard focus. Every event also
		// goes to the gesture detector, which watches for flings.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// 判断当前是否获取到焦点, 没有就获取焦点
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return gestureDetector.onTouchEvent(event);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any reported load error swaps in the bundled test.html asset in place of the
				// failed page.
				view.loadUrl("file:///android_asset/test.html");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = true;
				String discoverUrl=HttpRequestManager.getWCURL("/discover");
				// Only the exact feed URL or the discover root stay in this WebView. Anything
				// else, such as an article link, opens SubActivity with the raw URL and returns
				// true so this view does not navigate.
				flag = url.equals(wcurl)||url.equals(discoverUrl)? false : true;
				Log.e("EEEEE", "url---:" + url + "flag:" + flag);
				if (flag) {
					Intent intent = new Intent(mMainUI, SubActivity.class);
					intent.putExtra("wcurl", url);
					mMainUI.startActivity(intent);
					mMainUI.overridePendingTransition(R.anim.next_enter_anim,R.anim.next_exit_anim);
				} else {
					flag = super.shouldOverrideUrlLoading(view, url);
				}
				return flag;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The first load from initData has no dialog, and a later finish may find it
				// already dismissed, hence both checks.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);// 开启Java js支持

		/**
		 * 注册供页面JS调用的JsInteration对象（在loadUrl之前，首个页面才能调用）
		 */
		webView.addJavascriptInterface(jsInteration, "tanlu");

		webView.loadUrl(wcurl);

		// Added only after the WebView is configured; because the pager calls initData each time
		// it instantiates this page, this step repeats then too.
		fl_content.addView(root_discovery);
	}

	/**
	 * 提供给JS调用的对象
	 */

	public class JsInteration {

		/**
		 * 跳转充值中心
		 */
		@JavascriptInterface
		public void Buy() {
			// arg1 1 makes the handler switch the main pager to index 2, the point-shop tab.
			Message message = new Message();
			message.arg1=1;
			mHandler.sendMessage(message);
		}

		/**
		 * 充值界面
		 */
		@JavascriptInterface
		public void GoPay() {

			Message message = new Message();
			message.arg1 = 2;
			mHandler.sendMessage(message);
		}

		/**
		 * 跳转到对应链接页面的方法
		 * 
		 * @param url
		 */
		@JavascriptInterface
		public void GoUrl(String url) {
			 Message message = new Message();
			 message.arg1 = 3;
			 message.obj = url;
			 mHandler.sendMessage(message);
		}
	}

	/**
	 * Runs the page's own right_change function through a javascript: URL, so the loaded page must
	 * define it; goLeft does the same with left_change.
	 */
	private void goRight(WebView webView) {
		String call = "javascript:right_change()";
		webView.loadUrl(call);
	}

	private void goLeft(WebView webView) {
		String call = "javascript:left_change()";
		webView.loadUrl(call);
	}
/**
 * Sets record to 9, then resolves login and device before opening recharge. A last login type of
 * WX or QQ marks the user logged in and restores that saved session id. A logged-in user with
 * neither a device id nor a saved SSID goes to NewUserActivities; otherwise the recharge intent is
 * opened, labelled with the card alias when one is found. Without a login only a toast is shown.
 */
public  void goRecharge() {
		
		record=9;
		
		cards = new HttpClientUtil().initCards(mMainUI);
		String deviceID = CLBManager.instance(mMainUI).getCurrentDeviceId();

		SharedPreferences sPreferences = mMainUI.getSharedPreferences("SSID",
				Context.MODE_PRIVATE);
		String ssid = sPreferences.getString("ssid", "");
		SharedPreferences lastLoginType = mMainUI.getSharedPreferences(
				"LastLoginType", Context.MODE_PRIVATE);
		// The fallback is the literal text "null", so a missing entry matches neither WX nor QQ.
		String LastLoginType = lastLoginType.getString("LastLoginType", "null");
		if ("WX".equals(LastLoginType)) {
			UserManager.getUserManager(mMainUI).setIsLogin(true);

			String wxSession = AppUtil.getPreferences(mMainUI).getString(
					"lastWXSession", "");
			Session session = new Session();
			session.session_id = wxSession;
			UserManager.getUserManager(mMainUI).setSession(session);
		}

		if ("QQ".equals(LastLoginType)) {
			UserManager.getUserManager(mMainUI).setIsLogin(true);
			String qqSession = AppUtil.getPreferences(mMainUI).getString(
					"lastQQSession", "");
			Session session = new Session();
			session.session_id = qqSession;
			UserManager.getUserManager(mMainUI).setSession(session);
		}

		if (UserManager.getUserManager(mMainUI).isLogin()) {
			if (TextUtils.isEmpty(CLBManager.instance(mMainUI)
					.getCurrentDeviceId()) && TextUtils.isEmpty(ssid)) {
				Intent intent = new Intent(mMainUI,
						NewUserActivities.class);
				mMainUI.startActivity(intent);
			} else {
				// With no device id, the saved SSID stands in: an SSID of 'X' makes deviceID 'X'
				// for the alias lookup and the label.
				if (TextUtils.isEmpty(deviceID)) {
					deviceID = ssid;
				}
				
				// A null or empty card list, or no alias for the device, opens the recharge intent
				// without a label; with alias 'home' the label becomes deviceID + '(home)'.
				if (cards!=null&& cards.size()!=0) {
					
					HttpClientUtil httpClientUtil = new HttpClientUtil();
					String alias = httpClientUtil.getAliasByICCID(deviceID, cards);
					if (!TextUtils.isEmpty(alias)) {
						mMainUI.startActivity(AppUtil.getRechargeIntent(mMainUI, deviceID+"("+alias+")"));
					}else {
						mMainUI.startActivity(AppUtil.getRechargeIntent(mMainUI));
					}

				}else {
					mMainUI.startActivity(AppUtil.getRechargeIntent(mMainUI));
					
				}
				
			}
		} else {
			AppUtil.showTst(mMainUI.getApplicationContext(), "请确保已完成登录!");
		}
	}
}
