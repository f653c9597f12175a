package com.evsalia.tabook.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given in the String extra "url" (overflow menu links, banners with the
 * target "link"). Links in the page open in the same view.
 */
public class WeblinkWebView extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        Log.d(getClass().getSimpleName(), "onCreate - url = " + url);

        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebViewClient(new WebViewClient());
        setContentView(wv);
        wv.loadUrl(url);
    }
}
