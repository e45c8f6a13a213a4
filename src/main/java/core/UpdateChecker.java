/*
 * Checks a server for a newer build and offers to download it. check reads the saved ServerUrl on
 * the calling thread, then a background thread fetches ServerUrl + "version.json" through get and
 * compares its versionCode with the installed one. Any dialog or toast is posted back with
 * runOnUiThread. Accepting the dialog broadcasts android.wlbsdt.downloaderTask with the APK
 * address, leaving the download to the receiver of that action.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker
{
    private final Activity activity;

    public UpdateChecker(Activity activity)
    {
        this.activity = activity;
    }

    //检查服务器上的新版本，showUpToDate 为 true 时提示已是最新版本
    public void check(boolean showUpToDate)
    {
        // With no saved address the request goes to the bare "version.json", which has no
        // protocol, so URL throws and the check ends silently in the catch.
        String serverUrl = AppContext.instance.getString("ServerUrl", "");
        // The network call must stay off the main thread, where Android rejects it.
        new Thread(() -> {
            try
            {
                int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                JSONObject version = new JSONObject(get(serverUrl + "version.json"));
                // url is read before the comparison, so a reply without it fails the whole check
                // even when no update is due.
                String apkUrl = version.getString("url");
                // For example, a server versionCode of 5 against an installed 4 shows the dialog;
                // 4 against 4 shows the toast only when showUpToDate is set.
                if (version.getInt("versionCode") > versionCode)
                    activity.runOnUiThread(() -> showUpdateDialog(apkUrl));
                else if (showUpToDate)
                    activity.runOnUiThread(() -> Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show());
            }
            catch (Exception e)
            {
                //服务器不可用时不打扰用户
                Log.w("UpdateChecker", "update check failed: " + e);
            }
        }).start();
    }

    private void showUpdateDialog(String apkUrl)
    {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("是否下载并安装新版本？")
                .setPositiveButton("更新", (dialog, which) -> {
                    Intent intent = new Intent("android.wlbsdt.downloaderTask");
                    intent.putExtra("url", apkUrl);
                    activity.sendBroadcast(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static String get(String address) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // For an HTTP error status getInputStream throws, which check reports only in the log.
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Decoding after the whole body is collected keeps multibyte characters that were
            // split across reads intact.
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}
