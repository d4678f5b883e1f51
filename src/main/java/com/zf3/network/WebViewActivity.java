/*
 * Shows the web page passed in the "url" extra in a WebView with no title bar and with JavaScript
 * enabled.
 */
package com.zf3.network;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity
{
    @SuppressWarnings(value={"deprecation"})
    @Override public void onCreate (Bundle bundle)
    {
        super.onCreate(bundle);

        String uri = getIntent().getStringExtra("url");

        // Must be called before setContentView, and the platform enforces this.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(uri);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        setContentView(webView);
    }

    @Override public void onPause() {
        super.onPause();
        // Finishing on pause closes the page as soon as the user leaves it.
        finish();
    }
}
