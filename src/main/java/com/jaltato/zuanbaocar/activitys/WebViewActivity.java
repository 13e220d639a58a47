/*
 * Shows the page named by the intent's web_url extra in a WebView that is built in code and fills
 * the screen.
 */
package com.jaltato.zuanbaocar.activitys;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page given as extra web_url.
 */
public class WebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("web_url"));
    }
}
