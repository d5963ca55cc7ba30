/*
 * Shows a coupon list web page inside a WebView and lets that page drive native navigation through
 * a JavaScript bridge registered as "tanlu". onCreate reads the stored token and the installed
 * version name, builds the page URL with getWCURL, sets up the WebView and the header buttons,
 * then loads the page. Bridge calls arrive off the UI thread, so most of them only post a Message
 * whose arg1 code mHandler turns into a page switch or an activity change. GoUrl instead opens
 * SubActivity directly, and only for URLs on the service host. A single loading dialog is created
 * lazily and shown or hidden as pages start, finish or fail.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;

public class FavorableActivity extends HeaderPanelActivity {
	WebView web_view;

	HeaderPanel mHeaderPanel;

	String version;

	private Dialog dialog;

	/**
	 * Created on the thread that constructs the activity, so work posted from bridge methods runs
	 * here on the main thread. arg1 1 switches the main menu to page 2, arg1 2 opens points and
	 * arg1 3 opens the mall; any other code is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				CLBApp.mainUI.getMainMenuFragment().switchPage(2);
				break;
			case 2:
				goToPoints();
				break;
			case 3:
				gotoMalls();
				break;
			default:

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_favorable);
		// A missing token falls back to an empty string, so the URL still carries an empty
		// "token=" parameter.
		SharedPreferences mSharedPreferences = AppUtil.getPreferences(this);
		String token = mSharedPreferences.getString("token", "");

		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version name is kept in a field because GoUrl reuses it when it builds later URLs.
		version = info.versionName;

		// /coupon/list
		String wcurl = HttpRequestManager.getWCURL("/coupon/list?token="
				+ token + "&app=smarttree&version=" + version
				+ "&platform=android");

		web_view = (WebView) findViewById(R.id.wv_content);
		web_view.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes each load go to the network, so the coupon list is never served from
		// the WebView cache.
		web_view.getSettings().setCacheMode(web_view.getSettings().LOAD_NO_CACHE);

		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is built on the first page start and reused for every later
				// navigation.
				if (dialog == null) {
					dialog = createLoadingDialog(null);
				}
				dialog.show();

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dialog.dismiss();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default result lets the WebView load the link itself instead of
				// handing it to another app.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		web_view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Back is consumed only on key down and only when the WebView has history;
				// otherwise false lets the activity handle it and close.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& web_view.canGoBack()) {
					web_view.goBack();
					ret = true;
				}
				return ret;
			}
		});

		mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
		// Set first: creating the right text resets the header's click listeners.
		mHeaderPanel.setRightText("使用须知");
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (web_view.canGoBack()) {
					web_view.goBack();
				} else {
					finish();
				}
			}
		});

		mHeaderPanel.getRightView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FavorableActivity.this,
						favorable_intro_activity.class));
			}
		});
		// The bridge is registered before loadUrl so the first page's scripts can already call
		// "tanlu".
		web_view.addJavascriptInterface(new JsInteration(), "tanlu");
		web_view.loadUrl(wcurl);

	}

	/**
	 * Each bridge method only builds a Message or an Intent; UI changes are left to mHandler or to
	 * the started activity.
	 */
	public class JsInteration {
		public JsInteration() {
		}

		@JavascriptInterface
		public void Buy() {

			Message msg = new Message();
			msg.arg1 = 1;
			mHandler.sendMessage(msg);

		}

		@JavascriptInterface
		public void GoPay() {
			Message msg = new Message();
			msg.arg1 = 2;
			mHandler.sendMessage(msg);

		}

		@JavascriptInterface
		public void goToMall() {
			Message msg = new Message();
			msg.arg1 = 3;
			mHandler.sendMessage(msg);

		}

		@JavascriptInterface
		public void goToPoint() {
			Message msg = new Message();
			// Uses the same code as GoPay, so both calls open the points screen.
			msg.arg1 = 2;
			mHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void GoUrl(String url) {
			SharedPreferences pref = AppUtil
					.getPreferences(FavorableActivity.this);
			String token = pref.getString("token", "");
			// With path "/a", token "t" and version "1.0", the string passed to getWCURL is
			// "/a?token=t&app=...&version=1.0&platform=android".
			String wcurl = HttpRequestManager.getWCURL(url + "?token=" + token
					+ "&app=smarttree&version=" + version
					+ "&platform=android");
			// A URL whose host is not the service host is dropped silently and nothing opens.
			if (!isServiceUrl(wcurl)) {
				return;
			}
			Intent intent = new Intent(FavorableActivity.this,
					SubActivity.class);
			intent.putExtra("wcurl", wcurl);
			startActivity(intent);
			overridePendingTransition(R.anim.next_enter_anim,
					R.anim.next_exit_anim);
		}

	}

	private boolean isServiceUrl(String url) {
		// The host is compared case-insensitively with the host of getWCURL("/"); a URL that has
		// no host makes the check return false.
		String host = Uri.parse(url).getHost();
		String serviceHost = Uri.parse(HttpRequestManager.getWCURL("/")).getHost();
		return host != null && host.equalsIgnoreCase(serviceHost);
	}

	public void goToPoints() {
		Intent intent = new Intent(FavorableActivity.this,
				MyPointsActivity.class);
		startActivity(intent);
		// Finishing after the start means Back from the points screen skips this page.
		finish();
	}

	public void gotoMalls() {
		CLBApp.mainUI.getMainMenuFragment().gotoPoint();
		finish();
	}
}
