/*
 * Shows the game page in a WebView, loaded with the stored token and the app version name. The
 * page can call two methods through a bridge named "tanlu": goToRedEnvelope replaces this screen
 * with FlowRebBagActivity, and closeRedEnvelope simply closes it. After each page finishes
 * loading, the current day of the month is saved under "lastRebBagTime" in preferences of the same
 * name. A loading dialog is created lazily and shown while pages load. The Back key steps through
 * WebView history first.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.DateUtils;

public class GameH5CommonActivity extends HeaderPanelActivity {
	private WebView wv_redbag;

	String version;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_common);

		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version = info.versionName;

		SharedPreferences mSharedPreferences = AppUtil.getPreferences(this);
		String token = mSharedPreferences.getString("token", "");
		// A missing token falls back to an empty string, so the URL still carries an empty
		// "token=" parameter.
		String wcurl = HttpRequestManager.getWCURL("/discover/game/redenvelope"
				+ "?token=" + token + "&app=smarttree&version=" + version
				+ "&platform=android");

		wv_redbag = (WebView) findViewById(R.id.wv_redbag);
		wv_redbag.getSettings().setJavaScriptEnabled(true);

		wv_redbag.setWebViewClient(new WebViewClient() {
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
				// 记录上次加载的是一月中的某一天
				String dayOfMonth = DateUtils.getCurTime("yyyy-MM-dd")
						.substring(8);
				SharedPreferences p = getSharedPreferences("lastRebBagTime", MODE_PRIVATE);
				// commit writes to storage synchronously before returning.
				p.edit().putString("lastRebBagTime", dayOfMonth).commit();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		wv_redbag.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Back is consumed only on key down with history to go back to; otherwise the
				// activity receives it and closes.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& wv_redbag.canGoBack()) {
					wv_redbag.goBack();
					ret = true;
				}
				return ret;
			}
		});

		// The bridge is registered before loadUrl so the first page's scripts can already call
		// "tanlu".
		wv_redbag.addJavascriptInterface(new JsInteration(), "tanlu");
		wv_redbag.loadUrl(wcurl);

	}

	public class JsInteration {
		public JsInteration() {
		}

		@JavascriptInterface
		public void goToRedEnvelope() {

			startActivity(new Intent(GameH5CommonActivity.this,
					FlowRebBagActivity.class));

			// Finishing after the start removes the game page from the back stack, so Back from
			// the red envelope screen does not return here.
			finish();

		}

		@JavascriptInterface
		public void closeRedEnvelope() {
			finish();
		}

	}

}
