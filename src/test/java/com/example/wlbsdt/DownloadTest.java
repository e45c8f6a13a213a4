/*
 * Robolectric tests for the activity's attachment download path, driven either through the page
 * WebView's DownloadListener or through the android.wlbsdt.downloaderTask broadcast, against a
 * local HTTP server from Support. Each case waits for the VIEW intent the activity starts. It then
 * checks the file name chosen from Content-Disposition or Content-Type, the bytes saved under the
 * app's external Downloads folder, the toast text, and that progressDialog is set while loading
 * and cleared afterwards. Failure cases check that nothing is saved or opened.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.address;
import static com.example.wlbsdt.Support.app;
import static com.example.wlbsdt.Support.awaitViewer;
import static com.example.wlbsdt.Support.serve;
import static com.example.wlbsdt.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception
    {
        server = Support.downloadServer();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void downloadFromPage(String url)
    {
        // Only the address is passed; the other arguments are empty and the length is 0, so the
        // names and types the tests expect can only come from the server's response headers.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
    }

    //读回保存的文件，它应是 VIEW 意图指向的那个
    private byte[] saved(Intent viewer, String name) throws Exception
    {
        // The VIEW intent's last path segment must be the saved name, so the file opened is the
        // file written.
        assertEquals(name, viewer.getData().getLastPathSegment());
        return Files.readAllBytes(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).toPath());
    }

    @Test
    public void pageDownloadIsNamedByContentDisposition() throws Exception
    {
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // filename* with a UTF-8 charset and a language tag; the percent-encoded name must be
        // decoded to the one asserted below.
        serve(server, "/report", "application/pdf", "attachment;filename*=UTF-8'zh_cn'%E6%8A%A5%E5%91%8A.pdf", pdf);
        serve(server, "/plain", "image/png", "attachment; filename=photo.png", new byte[]{1, 2, 3});

        downloadFromPage(address(server) + "report");
        // The dialog is already showing right after the listener call, before any waiting.
        assertTrue(activity.progressDialog.isShowing());
        Intent viewer = awaitViewer(activity);
        assertEquals("application/pdf", viewer.getType());
        assertArrayEquals(pdf, saved(viewer, "报告.pdf"));
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("附件已经保存至 " + downloads.getAbsolutePath() + " 文件夹", ShadowToast.getTextOfLatestToast());
        // Cleared once the download ends, so the next one builds a new dialog.
        assertNull(activity.progressDialog);

        downloadFromPage(address(server) + "plain");
        viewer = awaitViewer(activity);
        assertEquals("image/*", viewer.getType());
        assertArrayEquals(new byte[]{1, 2, 3}, saved(viewer, "photo.png"));

        serve(server, "/doc", "application/msword", "attachment; filename=\"notes.doc\"", new byte[]{4});
        downloadFromPage(address(server) + "doc");
        viewer = awaitViewer(activity);
        assertEquals("application/msword", viewer.getType());
        assertArrayEquals(new byte[]{4}, saved(viewer, "notes.doc"));
    }

    @Test
    public void broadcastDownloadIsNamedByContentType() throws Exception
    {
        // No Content-Disposition here, and the type carries a charset parameter.
        serve(server, "/notes", "text/plain; charset=utf-8", null, "笔记".getBytes(StandardCharsets.UTF_8));

        // Same action and url extra that UpdateChecker's update button sends.
        app().sendBroadcast(new Intent("android.wlbsdt.downloaderTask").putExtra("url", address(server) + "notes"));
        Intent viewer = awaitViewer(activity);
        String name = viewer.getData().getLastPathSegment();
        // The name is then 32 lowercase hex digits with the extension chosen from text/plain.
        assertTrue(name.matches("[0-9a-f]{32}\\.txt"));
        assertEquals("笔记", new String(saved(viewer, name), StandardCharsets.UTF_8));
    }

    //下载结束后只提示失败：不打开文件，下载目录仍是空的
    private void downloadFailsAndSavesNothing(String path, String toast) throws Exception
    {
        downloadFromPage(address(server) + path);
        waitFor(() -> activity.progressDialog == null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
    }

    @Test
    public void failedOrImpossibleDownloadSavesNothing() throws Exception
    {
        // An address that cannot be fetched gives the connection-error toast.
        downloadFailsAndSavesNothing("missing", "连接错误！请稍后再试！");

        //连接在传输中断开：不完整的文件不保存也不打开
        server.createContext("/cut", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // A length of 0 makes the built-in HttpServer send a chunked body; throwing after 10
            // bytes cuts it short instead of ending it cleanly.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        downloadFailsAndSavesNothing("cut", "附件下载失败！");

        // With storage unmounted the download is refused at once: only the SD-card toast and no
        // dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        downloadFromPage(address(server) + "missing");
        assertEquals("需要SD卡。", ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
    }

    @Test
    public void cancelledProgressDialogIsNotReused() throws Exception
    {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler holds every request on the latch, so the download stays in progress while
        // the dialog is cancelled.
        server.createContext("/slow", exchange -> {
            try
            {
                answer.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        downloadFromPage(address(server) + "slow");
        ProgressDialog first = activity.progressDialog;
        first.cancel();
        // Idling the main looper lets the dismiss listener run before the field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.progressDialog);

        downloadFromPage(address(server) + "slow");
        // The second download must not reuse the cancelled dialog.
        assertNotSame(first, activity.progressDialog);
        assertTrue(activity.progressDialog.isShowing());
        // Releasing the latch lets both held requests end with 404, and the test waits until the
        // second download's dialog is cleared too.
        answer.countDown();
        waitFor(() -> activity.progressDialog == null);
    }
}
