/*
 * Opens a URL in a WebView shown inside a plain dialog, with JavaScript enabled.
 */
package com.telnevex.unfriend;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog with a WebView; it shares the session's cookies through CookieManager.
 */
public class WebviewDialog {
    Context context;

    public WebviewDialog(Context context) {
        this.context = context;
    }

    public void showWebView(String url) {
        Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this view instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.show();
    }
}
