/*
 * Loads every link a page follows into the same WebView and returns true so the WebView does not
 * start that navigation itself; subclasses reach the owning activity through the protected field.
 */
package core;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.wlbsdt.MainActivity;

public class HiddenWebViewClient extends WebViewClient
{
    protected final MainActivity activity;

    public HiddenWebViewClient(MainActivity activity)
    {
        this.activity = activity;
    }

    //在本 WebView 内打开链接
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }
}
