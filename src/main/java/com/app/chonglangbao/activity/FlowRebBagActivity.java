/*
 * Shows the red envelope list web page in a WebView. The page URL carries the stored token, the
 * app version name, the current device id from CLBManager and the main id saved under "mainssid".
 * A loading dialog is created lazily on the first page start and hidden when a page finishes or
 * fails. The Back key and the header's left button both step back through the WebView history
 * before closing the activity.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;

public class FlowRebBagActivity extends HeaderPanelActivity {
	private WebView wv_redbag;

	HeaderPanel mHeaderPanel;

	String version;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redbag);

		mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);

		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version name read from the package manager becomes the version query parameter.
		version = info.versionName;
		SharedPreferences mSharedPreferences = AppUtil.getPreferences(this);
		String token = mSharedPreferences.getString("token", "");
		// Both ids go into the URL so the page can tell the current device from the main one; a
		// missing main id is sent as an empty string.
		String currentIccid = CLBManager.instance(FlowRebBagActivity.this)
				.getCurrentDeviceId();
		String mainIccid = getSharedPreferences("mainssid", MODE_PRIVATE).getString(
				"mainssid", "");
		// With token "t" and version "1.0", the path sent to getWCURL starts
		// "/discover/list/redenvelope?token=t&app=...&version=1.0&platform=android&currentIccid=".
		String wcurl = HttpRequestManager.getWCURL("/discover/list/redenvelope"
				+ "?token=" + token + "&app=smarttree&version=" + version
				+ "&platform=android&currentIccid="
				+ currentIccid + "&mainIccid=" + mainIccid);

		wv_redbag = (WebView) findViewById(R.id.wv_redbag);
		wv_redbag.getSettings().setJavaScriptEnabled(true);
		// Caching is turned off, so every visit fetches the envelope list fresh from the server.
		wv_redbag.getSettings().setCacheMode(
				wv_redbag.getSettings().LOAD_NO_CACHE);

		wv_redbag.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is built once and reused for each later navigation inside the
				// WebView.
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

		// The header's left button follows the same rule as the Back key: it goes back in history
		// first and finishes only when there is none.
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (wv_redbag.canGoBack()) {
					wv_redbag.goBack();
				} else {
					finish();
				}
			}
		});

		wv_redbag.loadUrl(wcurl);

	}

}
