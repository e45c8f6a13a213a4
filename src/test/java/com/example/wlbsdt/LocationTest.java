/*
 * Robolectric tests for how a location reaches the page: whatever path MainActivity takes, the
 * expected end is a javascript: call to the function saved under KEY_CallBackName, carrying the
 * JSON that AppContext.sendLocation builds. Each test fixes the location at 31.23, 121.47 and
 * checks the last URL loaded into the main WebView.
 */
package com.example.wlbsdt;

import static com.example.wlbsdt.Support.answerPermissions;
import static com.example.wlbsdt.Support.app;
import static com.example.wlbsdt.Support.lastUrl;
import static com.example.wlbsdt.Support.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    /**
     * The JSON is passed as a quoted string argument, so its inner quotes are escaped and
     * onLocation receives the JSON as text.
     */
    private static final String CALLBACK = "javascript:onLocation(\"{\\\"latitude\\\":31.23,\\\"longitude\\\":121.47}\")";
    private MainActivity activity;
    private LocationManager locationManager;
    private final Location shanghai = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void launch()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MainActivity.class);
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shanghai.setLatitude(31.23);
        shanghai.setLongitude(121.47);
        put("KEY_CallBackName", "onLocation");
    }

    @Test
    public void locationSettingsReturnSendsKnownLocationToPage()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A last known GPS fix lets requestLocation answer at once without waiting for an update.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, shanghai);

        activity.onActivityResult(2, Activity.RESULT_OK, null);
        // Idling the main looper delivers the broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CALLBACK, lastUrl(activity.webView));
    }

    @Test
    public void permissionAnswerSendsLocationOnlyWhenGranted()
    {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, shanghai);

        activity.onActivityResult(3, Activity.RESULT_OK, null);
        answerPermissions(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After a refusal nothing is loaded, so the start page is still the last URL.
        assertEquals("https://app.example:8080/", lastUrl(activity.webView));

        activity.onActivityResult(3, Activity.RESULT_OK, null);
        // The second attempt asks again, with request code 1133.
        assertEquals(1133, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CALLBACK, lastUrl(activity.webView));
    }

    @Test
    public void firstFixReachesPageWhenNoneIsKnown()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // No last known fix exists, so requestLocation falls back to requestSingleUpdate and the
        // page still shows the start URL.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example:8080/", lastUrl(activity.webView));

        // The simulated fix reaches the single-update listener, which broadcasts it like a known
        // one.
        shadowOf(locationManager).simulateLocation(shanghai);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CALLBACK, lastUrl(activity.webView));
    }
}
