/*
 * Tests the app's update check from startup against a local HTTP server. MainActivity is pointed
 * at the server before it is created and reads version.json. A newer versionCode must bring up a
 * dialog whose positive button downloads the APK and opens it through a content URI. The same
 * version, or a server that is down, must show nothing. Each test gets a fresh server from
 * Support, stopped afterwards.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.address;
import static com.example.wlbsdt.Support.awaitViewer;
import static com.example.wlbsdt.Support.serve;
import static com.example.wlbsdt.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest
{
    private HttpServer server;

    @Before
    public void start() throws Exception
    {
        server = Support.downloadServer();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    //像启动器一样启动应用，服务器地址指向测试服务器
    private MainActivity launch(String serverUrl)
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup(), so the address is already in place when onCreate runs.
        controller.get().url = serverUrl;
        return controller.setup().get();
    }

    private void offer(int versionCode)
    {
        String json = "{\"versionCode\": " + versionCode + ", \"url\": \"" + address(server) + "app.apk\"}";
        serve(server, "/version.json", "application/json", null, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception
    {
        offer(2);
        serve(server, "/app.apk", "application/vnd.android.package-archive", "attachment; filename=wlbsdt.apk", new byte[]{0x50, 0x4b});
        MainActivity activity = launch(address(server));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent viewer = awaitViewer(activity);
        assertEquals("application/vnd.android.package-archive", viewer.getType());
        // The file name comes from the Content-Disposition header, not from the "app.apk" path.
        assertEquals("wlbsdt.apk", viewer.getData().getLastPathSegment());
    }

    @Test
    public void sameVersionOrServerDownShowsNothing() throws Exception
    {
        offer(1);
        launch(address(server));
        // Always false, so this is a fixed wait of about 5 seconds for a dialog that should never
        // appear.
        waitFor(() -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second launch then finds no server, and the failed check must stay silent as well.
        server.stop(0);
        launch(address(server));
        waitFor(() -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
