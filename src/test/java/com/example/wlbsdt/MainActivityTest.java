/*
 * Robolectric tests of MainActivity's launch and page bridge: which URL loads online and offline
 * and what is saved for it, and which receivers are registered. They also cover the back key,
 * one-shot page callbacks read from saved keys, the second WebView for hidden pages and the
 * callback run on returning from an opened page. The push start guarded by JCollectionAuth and the
 * order of launch permission requests are checked too, with state set through Support.put and
 * results read through lastUrl, toasts and logs.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.answerPermissions;
import static com.example.wlbsdt.Support.app;
import static com.example.wlbsdt.Support.lastUrl;
import static com.example.wlbsdt.Support.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

import core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static void broadcast(Intent intent)
    {
        // Receivers run on the main looper, so it is idled before the caller checks the effect.
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchWithNetworkLoadsSiteAndRegistersReceivers()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("https://app.example:8080/", lastUrl(activity.webView));
        // The loaded address must be the one saved under ServerUrl, the same key UpdateChecker
        // reads.
        assertEquals(activity.url, AppContext.instance.getString("ServerUrl", ""));
        // Order matters here: the location, hidden-view and download actions are expected in that
        // sequence.
        assertEquals("[android.wlbsdt.mainLocation, android.net.conn.loadHiddenView, android.wlbsdt.downloaderTask]",
                shadowOf(app()).getRegisteredReceivers().stream()
                        .map(wrapper -> wrapper.intentFilter.getAction(0)).collect(Collectors.toList()).toString());
        //其他应用发来的同名广播不会送到
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
                .allMatch(wrapper -> (wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    @Test
    public void offlineLaunchAndLoadErrorShowOfflinePage()
    {
        // A null active network is what NetWorkUtil.isNetAvailable treats as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("file:////android_asset/web/noNetwork.html", lastUrl(activity.webView));
        assertEquals(activity.url, AppContext.instance.getString("requesturl", ""));
        // The offline launch is expected to show exactly two toasts, the last being the network
        // error.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());

        activity.webView.loadUrl("https://app.example:8080/list");
        // A load error reported to the main view's client also leads to the offline page, and the
        // failing address is saved under requesturl.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "down", "https://app.example:8080/list");
        assertEquals("file:////android_asset/web/noNetwork.html", lastUrl(activity.webView));
        assertEquals("https://app.example:8080/list", AppContext.instance.getString("requesturl", ""));
    }

    @Test
    public void backKeyGoesBackElseAsksToPressAgain()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        shadowOf(activity.webView).setCanGoBack(true);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The count stays at 1: with no history the key asks for a second press instead.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(activity.getString(R.string.main_press_again_exit_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCallbackRunsOnceThenIsCleared()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        put("KEY_CallBackName", "onLocation");

        broadcast(new Intent("android.wlbsdt.mainLocation").putExtra("json", "{\"a\":\"b\"}"));
        assertEquals("javascript:onLocation(\"{\\\"a\\\":\\\"b\\\"}\")", lastUrl(activity.webView));
        // After one use the name is saved as empty, so a later broadcast does not reach the page.
        assertEquals("", AppContext.instance.getString("KEY_CallBackName", null));

        activity.webView.loadUrl("https://app.example:8080/next");
        broadcast(new Intent("android.wlbsdt.mainLocation").putExtra("json", "{}"));
        assertEquals("https://app.example:8080/next", lastUrl(activity.webView));
    }

    @Test
    public void hiddenPageLoadsInSecondWebView()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        broadcast(new Intent("android.net.conn.loadHiddenView").putExtra("url", "https://app.example:8080/hidden"));
        assertEquals("https://app.example:8080/hidden", lastUrl(activity.webView2));
        WebView webView2 = activity.webView2;
        // The second view's client loads followed links into that same view and reports the URL as
        // handled.
        assertTrue(shadowOf(webView2).getWebViewClient().shouldOverrideUrlLoading(webView2, "https://app.example:8080/h2"));
        assertEquals("https://app.example:8080/h2", lastUrl(webView2));
    }

    @Test
    public void returningFromOpenedPageRunsItsCallbackOnce()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.openWebPage("https://app.example:8080/page", "");
        put("KEY_openPageCallBackName", "onBack");

        // Driving the activity through pause, stop, restart, start and resume imitates coming back
        // from the opened screen.
        controller.pause().stop().restart().start().resume();
        assertEquals("javascript:onBack()", lastUrl(activity.webView));
        assertEquals("", AppContext.instance.getString("KEY_openPageCallBackName", null));
    }

    @Test
    public void pushStartsOnlyWhenCollectionIsAuthorised()
    {
        Robolectric.setupActivity(MainActivity.class);
        // Without JCollectionAuth set to "true" no JPushInterface log appears; with it exactly one
        // does.
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").isEmpty());

        put("JCollectionAuth", "true");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowLog.getLogsForTag("JPushInterface").size());
    }

    @Test
    public void launchAsksStorageThenCameraThenLocation()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Each answer leads to the next request, with codes 111, 114, then 113, and only the last
        // is checked to ask for fine location.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, true);
        assertEquals(114, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, true);
        assertEquals(113, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
