/*
 * Routes every page file request to one OpenFileChooserCallBack that takes a single-Uri callback
 * and one accept type, so the host handles old and new WebViews alike.
 */
package com.app.chonglangbao.ui;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's file-input request to the host: the old hidden openFileChooser hooks and, on
 * API 21+, onShowFileChooser, whose Uri[] callback is wrapped as a single-Uri one.
 */
public class ReWebChomeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}

	private final OpenFileChooserCallBack mCallBack;

	public ReWebChomeClient(OpenFileChooserCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * These are not overrides: older WebViews call them by name, so their names and parameter
	 * lists must stay exactly as they are.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		mCallBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg, acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		String[] types = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
		openFileChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri uri) {
				// A null Uri becomes a null array, which tells WebView the pick was cancelled.
				filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
			}
		}, types == null || types.length == 0 ? "" : types[0]);
		// Returning true obliges the host to call the callback exactly once, even on cancel.
		return true;
	}
}
