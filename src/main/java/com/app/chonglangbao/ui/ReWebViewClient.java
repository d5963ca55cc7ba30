package com.app.chonglangbao.ui;

import android.webkit.WebViewClient;

/**
 * WebViewClient that keeps every link inside the WebView (the default once a client is set).
 */
public class ReWebViewClient extends WebViewClient {
}
