/*
 * Keeps links inside the WebView like its parent and, when a load fails, has the activity show its
 * offline page for the failing address.
 */
package core;

import android.webkit.WebView;

import com.example.wlbsdt.MainActivity;

public class HelloWebViewClient extends HiddenWebViewClient
{
    public HelloWebViewClient(MainActivity activity)
    {
        super(activity);
    }

    //加载失败时显示无网络页面
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        activity.showOfflinePage(failingUrl);
    }
}
