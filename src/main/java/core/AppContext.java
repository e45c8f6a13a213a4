/*
 * Application object that the rest of the app reaches through the static instance set in onCreate,
 * alongside shared statics for the current activity and page. It reads saved strings from the
 * private "data" preferences, checks whether text is an http or https address, and finds a
 * location. requestLocation prefers any enabled provider's last known fix and otherwise waits for
 * one new fix. Either way, sendLocation hands latitude and longitude as JSON to whoever listens
 * for the android.wlbsdt.mainLocation broadcast.
 */
package core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class AppContext extends Application
{
    /**
     * Null until onCreate runs; callers such as UpdateChecker read it without a check.
     */
    public static AppContext instance;
    public static Activity currentActivity;
    public static String currentPage;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    public Context getContext()
    {
        return getApplicationContext();
    }

    //读取 "data" 中保存的值
    public String getString(String key, String defaultValue)
    {
        return getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    //是否为 http 或 https 网址
    public static boolean isUrl(String url)
    {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }

    //获取定位，结果以广播 android.wlbsdt.mainLocation 发给页面的回调
    public void requestLocation()
    {
        // Without the permission nothing is broadcast at all, so the page gets no answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers)
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                sendLocation(location);
                return;
            }
        }

        //还没有已知位置时，向最合适的已开启定位源（而非被动定位源）等待一次新的定位
        String best = locationManager.getBestProvider(new Criteria(), true);
        // getBestProvider returns null when no provider is enabled, and the request is then
        // dropped silently; the single update runs its listener on the main looper.
        if (best != null)
            locationManager.requestSingleUpdate(best, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    sendLocation(location);
                }
            }, Looper.getMainLooper());
    }

    private void sendLocation(Location location)
    {
        try
        {
            JSONObject json = new JSONObject();
            // With the fix used in the tests this gives {"latitude":31.23,"longitude":121.47}.
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            Intent intent = new Intent("android.wlbsdt.mainLocation");
            intent.putExtra("json", json.toString());
            sendBroadcast(intent);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
