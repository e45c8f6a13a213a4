/*
 * Shows one web page in its own screen: onCreate takes the "url" extra to load and an optional
 * "title" extra for the window title, and onKeyUp lets the back key step back through the page
 * history before it closes the screen.
 */
package com.example.wlbsdt;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//在单独的页面中打开网址
public class OtherActivity extends Activity
{
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
            setTitle(title);

        webView = findViewById(R.id.webView);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of leaving the app
        // for a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
            // Returning true without calling super keeps the default back handling from also
            // running.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
