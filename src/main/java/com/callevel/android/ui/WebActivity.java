/*
 * Shows a full-screen WebView that loads the launching intent's "url" extra and uses its "title"
 * extra as the activity title.
 */
package com.callevel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        setTitle(getIntent().getStringExtra("title"));
        webview.loadUrl(getIntent().getStringExtra("url"));
    }
}
