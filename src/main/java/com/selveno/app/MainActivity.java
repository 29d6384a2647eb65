/*
 * Shows the packaged page public/index.html in a WebView with JavaScript on, and exposes a
 * WebAppInterface bound to this activity and view to page scripts under the name Android.
 */
package com.selveno.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 启动主题换回常规主题
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the interface is in place when the page's scripts first
        // run.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}
