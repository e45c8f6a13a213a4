/*
 * Shared test helpers built on Robolectric shadows and a local JDK HTTP server. In a download
 * test, downloadServer must come first: it clears FileProvider's path cache, grants storage
 * permission and mounts the SD card. Then serve registers fixed responses, and address gives the
 * base URL that the app under test is pointed at. waitFor sleeps while it pumps the main looper,
 * so work posted back from background threads can finish. awaitViewer builds on waitFor to catch
 * the VIEW intent that opens a downloaded file.
 */
package com.example.wlbsdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import util.PrefsUtil;

//测试共用的小工具
final class Support
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void put(String key, String value)
    {
        PrefsUtil.putString("data", key, value, app());
    }

    static String lastUrl(WebView view)
    {
        return shadowOf(view).getLastLoadedUrl();
    }

    //FileProvider 把各 authority 的路径缓存在静态表中，而 Robolectric 每个测试换一个外部存储目录
    private static void resetFileProvider() throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if this private field is not present, so
        // every download test would fail in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    //以用户的选择回答正在等待的权限请求
    static void answerPermissions(Activity activity, boolean granted)
    {
        // Takes the next recorded activity-for-result, so the permission request must be the one
        // still pending.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same answer; there is no partial grant.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also granting in the shadow application keeps later permission checks consistent with
        // the result delivered below.
        if (granted)
            shadowOf(app()).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Robolectric matches the request intent to its request code and delivers this answer back
        // to the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    //等待后台线程的工作，期间运行主线程的消息
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 100 polls of 50 ms, about 5 seconds, then it returns quietly even if the
        // condition is still false, so callers assert afterwards. A supplier that is always false
        // makes this a fixed 5-second wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            // Runs the queued main-thread tasks, such as results posted from a download thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    //等到打开下载文件的 VIEW 意图，它指向 FileProvider 的内容
    static Intent awaitViewer(Activity activity) throws InterruptedException
    {
        // A one-element array because the lambda may only capture effectively final locals; it
        // keeps the intent from the last poll.
        Intent[] viewer = new Intent[1];
        // Each poll consumes one started intent, so an intent that is not a VIEW still stops the
        // wait and then fails the assertion below.
        waitFor(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("content", viewer[0].getData().getScheme());
        return viewer[0];
    }

    //只绑定 127.0.0.1 的 HTTP 服务器；下载所需的存储权限和 SD 卡也一并备好
    static HttpServer downloadServer() throws Exception
    {
        // Cleared before each test so the provider resolves paths against the current test's
        // storage directory.
        resetFileProvider();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static void serve(HttpServer server, String path, String contentType, String disposition, byte[] body)
    {
        // createContext throws IllegalArgumentException if the path is already registered on this
        // server, so each path is served once per server.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            if (disposition != null)
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            // A length of 0 would make the server send the body chunked, so an empty body is not
            // sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    static String address(HttpServer server)
    {
        // Ends in a slash so that callers can append a relative path, such as "app.apk".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
