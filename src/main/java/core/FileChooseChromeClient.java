/*
 * Routes a page's file input to MainActivity: the WebView's callback is parked on the activity,
 * which opens its chooser and later answers the page through that callback.
 */
package core;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.wlbsdt.MainActivity;

public class FileChooseChromeClient extends WebChromeClient
{
    private final MainActivity activity;

    public FileChooseChromeClient(MainActivity activity)
    {
        this.activity = activity;
    }

    //页面选择文件时，交给 MainActivity 打开文件选择
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        activity.filePathCallback = filePathCallback;
        activity.openFileChooser();
        // Returning true tells the WebView the callback will be answered.
        return true;
    }
}
