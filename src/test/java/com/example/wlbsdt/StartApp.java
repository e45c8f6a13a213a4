/*
 * Launches MainActivity through its whole Robolectric lifecycle and prints the URL its main
 * WebView last loaded, with nothing asserted.
 */
package com.example.wlbsdt;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//示例：在 Robolectric 中像桌面启动器一样启动应用，打印主 WebView 加载的网址
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void launch()
    {
        // setupActivity runs create, start and resume, so a load started in any of them is
        // recorded.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
