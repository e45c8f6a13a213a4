/*
 * Robolectric tests for the page's file input on MainActivity. pageAsksForFiles calls the
 * WebView's chrome client the way a page would, with received::add as the callback, and returns
 * the chooser the activity then starts. Each test feeds back a result and checks what URI array,
 * or null, reaches the page. The camera permission decides whether the chooser opens at once or a
 * permission request comes first.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.answerPermissions;
import static com.example.wlbsdt.Support.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest
{
    private MainActivity activity;
    /**
     * Every answer the page gets, in order; a null entry means the page was told no file was
     * chosen.
     */
    private final List<Uri[]> received = new ArrayList<>();

    @Before
    public void launch()
    {
        // Storage is granted before launch; each test decides the camera permission itself.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    //页面的文件输入框请求选择文件，返回打开的选择界面
    private ShadowActivity.IntentForResult pageAsksForFiles()
    {
        // Null chooser parameters are enough because FileChooseChromeClient never reads them.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, received::add, null);
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    @Test
    public void chooserResultsReachThePage()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Uri one = Uri.parse("content://media/external/file/1");
        Uri two = Uri.parse("content://media/external/file/2");

        ShadowActivity.IntentForResult chooser = pageAsksForFiles();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A single picked file comes back as the intent's data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));

        chooser = pageAsksForFiles();
        Intent several = new Intent();
        // Several picked files come back as ClipData items and must reach the page in that order.
        several.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, several);

        chooser = pageAsksForFiles();
        // An OK result without data is taken as a camera shot and answered with a file URI for
        // photoPath.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(new File(activity.photoPath))}, received.get(2));

        chooser = pageAsksForFiles();
        // Cancelling still answers the page, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertEquals(4, received.size());
        assertArrayEquals(new Uri[]{one}, received.get(0));
        assertArrayEquals(new Uri[]{one, two}, received.get(1));
        assertEquals(null, received.get(3));
    }

    @Test
    public void cameraPermissionIsAskedFirst()
    {
        pageAsksForFiles();
        // Without the camera permission the chooser is not opened yet; a request with code 112
        // comes first.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("相机权限被拒绝"));
        assertEquals(1, received.size());
        // A refusal still answers the page, with null.
        assertEquals(null, received.get(0));

        pageAsksForFiles();
        answerPermissions(activity, true);
        // After a grant the chooser opens with request code 1 and its result reaches the page.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/3")));
        assertEquals("content://media/external/file/3", received.get(1)[0].toString());
    }
}
