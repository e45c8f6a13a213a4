/*
 * Robolectric tests for the ways MainActivity opens addresses in OtherActivity, for OtherActivity
 * itself and for AppContext.isUrl. assertOpens takes the next activity started from a screen and
 * checks it is OtherActivity with the expected "url" extra. Cases cover a link handed over by
 * another app, a shake, a QR scan result, the back key in OtherActivity, and which strings count
 * as web addresses.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.app;
import static com.example.wlbsdt.Support.lastUrl;
import static com.example.wlbsdt.Support.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.google.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class OtherActivityTest
{
    private static void assertOpens(Activity from, String url)
    {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
    }

    @Test
    public void linkFromAnotherAppOpensItsPage()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent byExtra = new Intent(app(), MainActivity.class).putExtra("url", "https://news.example/a");
        assertOpens(Robolectric.buildActivity(MainActivity.class, byExtra).setup().get(), "https://news.example/a");

        Intent byData = new Intent(Intent.ACTION_VIEW, Uri.parse("wlbsdt://open?url=https%3A%2F%2Fnews.example%2Fb"));
        assertOpens(Robolectric.buildActivity(MainActivity.class, byData).setup().get(), "https://news.example/b");
    }

    @Test
    public void shakeOpensTheShakePage()
    {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Drops one activity the launch may have started, so the later checks see only shake
        // results.
        shadowOf(activity).getNextStartedActivity();

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 20, 0}).build());
        // A strong reading does nothing while no yyyurl is saved.
        assertNull(shadowOf(activity).getNextStartedActivity());

        put("yyyurl", "https://app.example:8080/shake");
        // These values total about 12.1 and must not count as a shake.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{5, 5, 9.8f}).build());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, -19.5f}).build());
        // A reading of 19.5 along one axis, though negative, opens the saved page and vibrates for
        // 200 ms.
        assertOpens(activity, "https://app.example:8080/shake");
        assertEquals(200, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void qrScanResultGoesToCallbackOrOpensAddress()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clearNextStartedActivities();

        // A refused camera permission for request code 110 gives a toast and starts no scanner.
        activity.onRequestPermissionsResult(110, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("相机权限被拒绝"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(110, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is CaptureActivity, started for result with request code 11002.
        assertEquals(11002, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "https://shop.example/item"));
        assertOpens(activity, "https://shop.example/item");

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "hello"));
        // Plain text with no saved callback name is reported as a failed scan.
        assertEquals("扫描失败！", ShadowToast.getTextOfLatestToast());

        put("KEY_CallBackName", "onScan");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "hello"));
        // With KEY_CallBackName saved, the raw text goes to that page function instead, as a
        // quoted argument.
        assertEquals("javascript:onScan(\"hello\")", lastUrl(activity.webView));
    }

    @Test
    public void otherScreenShowsPageAndTitleAndGoesBackThenCloses()
    {
        Intent intent = new Intent(app(), OtherActivity.class).putExtra("url", "https://app.example:8080/doc").putExtra("title", "公告");
        OtherActivity activity = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        assertEquals("https://app.example:8080/doc", lastUrl(activity.webView));
        assertEquals("公告", activity.getTitle().toString());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());

        shadowOf(activity.webView).setCanGoBack(true);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        // Going back keeps the screen open; only the back press without history finishes it.
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isUrlAcceptsOnlyHttpAddresses()
    {
        assertTrue(AppContext.isUrl("http://a.example/x?y=1"));
        assertTrue(AppContext.isUrl("HTTPS://a.example"));
        // Only http and https pass, so an ftp address fails.
        assertFalse(AppContext.isUrl("ftp://a.example/file"));
        // A scheme alone is not enough: the empty host fails the getHost check.
        assertFalse(AppContext.isUrl("https://"));
        // Text without a scheme gives a null scheme, which neither equalsIgnoreCase call matches.
        assertFalse(AppContext.isUrl("扫描的文字"));
        // Null is rejected before parsing.
        assertFalse(AppContext.isUrl(null));
    }
}
