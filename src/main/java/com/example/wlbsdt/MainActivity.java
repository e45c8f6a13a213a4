/*
 * Hosts the app's start page in a WebView that exposes a JavaScript bridge named android, and
 * carries the page's requests for native features back into that page. Besides JsInterface, the
 * page reaches native code through three broadcasts that only this app can send. One passes JSON
 * to a stored JavaScript callback, one loads a URL in the second WebView, and one starts a
 * download. Downloads go through DownloadTask, which names the file from the response headers,
 * writes it with saveToDownloads and then opens it with a FileProvider intent. Activity results
 * and permission results share numeric request codes that link the QR scanner, the file chooser,
 * location and a permission chain started at launch.
 */
package com.example.wlbsdt;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.activity.CaptureActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

import core.AppContext;
import core.FileChooseChromeClient;
import core.HelloWebViewClient;
import core.HiddenWebViewClient;
import core.JsInterface;
import core.ProgressDismissListener;
import core.UpdateChecker;
import util.NetWorkUtil;
import util.PrefsUtil;

/**
 * Implements SensorEventListener itself, so onResume can register this activity for the
 * accelerometer events that open the shake page.
 */
public class MainActivity extends Activity implements SensorEventListener
{
    // WebView 是一个加载网页的控件
    public WebView webView;
    /**
     * Second WebView, used only by HiddenViewReceiver. It gets a HiddenWebViewClient and none of
     * the settings applied to webView.
     */
    public WebView webView2;
    public ImageView imageView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Because it starts at
     * zero, the first press always shows the toast and never exits.
     */
    public long exitTime = 0;
    public boolean networkAvailable = false;
    /**
     * Bridge object that page scripts see as the global android. onKeyUp also reads its
     * CallAppFunction string to decide whether back navigates the page history.
     */
    public JsInterface jsInterface;
    /**
     * Start page that onCreate loads into webView and also stores as ServerUrl. openWebPage and
     * the receivers take their own URLs instead of this one.
     */
    public String url = "https://app.example:8080/";
    /**
     * Set by openFileChooser just before the camera is offered, and read by onActivityResult when
     * the chooser returns no data. It is never reset after use.
     */
    public String photoPath = ""; //拍照后将照片文件存在此路径
    /**
     * Shared by every DownloadTask. onPreExecute creates the dialog only when it is null, so
     * overlapping downloads show a single dialog, and the first onPostExecute to run dismisses it
     * and clears it.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the pending answer for a WebView file chooser. Each branch here that ends a choice
     * passes it a value once and then sets it to null, so the page is never answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback; //文件路径的回调
    /**
     * Requested with code 111 in onCreate. The result for 111 then starts the camera request in
     * onRequestPermissionsResult.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Obtained in onCreate. onResume registers this activity with it, and onPause and onStop
     * remove it.
     */
    public SensorManager sensorManager;
    public Vibrator vibrator;
    /**
     * The three receivers are created with the activity, registered in onCreate and unregistered
     * in onDestroy. They are inner classes so they can reach this activity's WebViews and methods.
     */
    public BroadcastReceiver jsCallbackReceiver = new JsCallbackReceiver();
    public BroadcastReceiver hiddenViewReceiver = new HiddenViewReceiver();
    public BroadcastReceiver downloaderTaskReceiver = new DownloaderTaskReceiver();

    /**
     * Handles the mainLocation action and passes its json extra to runJsCallback. A missing extra
     * arrives as null, and String.valueOf turns it into the text null before quoting.
     */
    public class JsCallbackReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String json = intent.getStringExtra("json");
            runJsCallback(json);
        }
    }

    /**
     * Starts a new DownloadTask for the url extra. This is the same path a WebView download takes
     * through DownloadStartListener, but without the check that storage is mounted.
     */
    public class DownloaderTaskReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("url");
            new DownloadTask().execute(url);
        }
    }

    //加载隐藏网页的广播接收器
    public class HiddenViewReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // webView2 is assigned in onCreate before this receiver is registered, so it is
            // already set whenever a broadcast arrives.
            String url = intent.getStringExtra("url");
            webView2.loadUrl(url);
        }
    }

    /**
     * Back first walks the WebView history. When there is no history, or CallAppFunction is
     * anything other than "false", back becomes a double-press exit. Example: presses at 0 ms and
     * 1000 ms exit, since 1000 ≤ 1200; presses at 0 ms and 1500 ms only show the toast twice.
     * Other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (webView.canGoBack() && jsInterface.CallAppFunction.equals("false"))
            {
                webView.goBack();
            }
            else
            {
                long currentTime = System.currentTimeMillis();
                //判断两次点击的时间差是否大于1200ms，大于则认为这两次点击无效，重新过渡，小于执行退出程序
                if (currentTime - exitTime > 1200)
                {
                    Toast.makeText(this, getString(R.string.main_press_again_exit_tip), Toast.LENGTH_LONG).show();
                    exitTime = currentTime;
                }
                else
                {
                    // Ends the whole process rather than finishing this activity, so any
                    // OtherActivity above it ends as well.
                    System.exit(0);
                }
            }

            // Back is consumed in both branches, so the default behaviour of finishing the
            // activity never runs.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs in this order: window setup, then the launch intent, then WebView settings and the
     * bridge before the first loadUrl, and the broadcast receivers last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Transparent bars together with LAYOUT_FULLSCREEN and LAYOUT_STABLE let the page draw
        // behind the status bar. setStatusBarColor only takes effect while
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        int transparent = AppContext.instance.getContext().getColor(android.R.color.transparent);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(transparent);
        window.setNavigationBarColor(transparent);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        AppContext appCtx = AppContext.instance;
        // JPush is initialised only when the stored JCollectionAuth value is exactly "true". A
        // missing value defaults to an empty string, and JPush is skipped.
        String jCollectionAuth = appCtx.getString("JCollectionAuth", "");
        if (jCollectionAuth.equals("true"))
            JPushInterface.init(this);

        //设为环境上下文
        AppContext.currentActivity = this;
        AppContext.currentPage = "main";
        // Writes the start URL under the data/ServerUrl key on every creation of this activity.
        PrefsUtil.putString("data", "ServerUrl", url, appCtx.getContext());

        // 判断如果是第三方软件启动的
        Intent intent = getIntent();
        // A url extra takes priority over a url query parameter in the launch data. Either one
        // opens in an OtherActivity on top of this one, while this activity still sets up and
        // loads its own start page underneath.
        String extraUrl = intent.getStringExtra("url");
        if (extraUrl != null)
        {
            openWebPage(extraUrl, "");
        }
        else if (intent.getData() != null)
        {
            Uri uri = intent.getData();
            // This local url shadows the field, so the start page loaded further down is not
            // affected by it.
            String url = uri.getQueryParameter("url");

            if (url != null)
                openWebPage(url, "");
        }

        webView = findViewById(R.id.webView1);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // 开启JavaScript支持
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        //获取存储appcache的路径
        String appCachePath = this.getApplication().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setDatabaseEnabled(true);


        // 设置和js交互的桥梁
        jsInterface = new JsInterface(MainActivity.this);
        // Added before any loadUrl, so the first page can already call the bridge.
        webView.addJavascriptInterface(jsInterface, "android");

        // Both clients are handed this activity, so they can reach its public fields and methods.
        webView.setWebViewClient(new HelloWebViewClient(MainActivity.this));
        webView.setWebChromeClient(new FileChooseChromeClient(MainActivity.this));
        //自适应屏幕
        webView.getSettings().setUseWideViewPort(true);
        //允许加载本地文件
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Page downloads go to DownloadStartListener. It ignores the userAgent, contentDisposition
        // and mimetype it is given, and DownloadTask requests the URL again itself.
        webView.setDownloadListener(new DownloadStartListener());

        // When offline, showOfflinePage stores the start URL and shows the bundled noNetwork page.
        // Two toasts appear: one with fixed text and one from the error_network resource.
        networkAvailable = NetWorkUtil.isNetAvailable(this);
        if (!networkAvailable)
        {
            Toast.makeText(this, "网络错误!", Toast.LENGTH_LONG).show();
            showOfflinePage(url);
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
        else
            webView.loadUrl(url);

        // webView2 receives only a client and none of the settings above, so its pages run with
        // WebView defaults, including JavaScript switched off.
        webView2 = findViewById(R.id.webView2);
        webView2.setWebViewClient(new HiddenWebViewClient(MainActivity.this));

        UpdateChecker checker = new UpdateChecker(this);
        // Runs an update check each time this activity is created.
        checker.check(false);

        //申请存储权限，如果已经申请过可以不用再次申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, storagePermissions, 111);


        // 注册广播，只接收本应用发出的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.wlbsdt.mainLocation");
        // RECEIVER_NOT_EXPORTED limits all three receivers to broadcasts sent by this app. The
        // action strings must match the sender's intents exactly.
        ContextCompat.registerReceiver(this, jsCallbackReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter hiddenWebView = new IntentFilter();
        hiddenWebView.addAction("android.net.conn.loadHiddenView");
        ContextCompat.registerReceiver(this, hiddenViewReceiver, hiddenWebView, ContextCompat.RECEIVER_NOT_EXPORTED);


        IntentFilter downloaderFilter = new IntentFilter();
        downloaderFilter.addAction("android.wlbsdt.downloaderTask");
        ContextCompat.registerReceiver(this, downloaderTaskReceiver, downloaderFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    /**
     * Calls the page function whose name is stored under KEY_CallBackName, passing data as a
     * single quoted JavaScript string, then clears the name so each stored callback fires at most
     * once. Example: the name onScan and the data a"b produce javascript:onScan("a\"b"). With no
     * stored name nothing happens, and the data is dropped.
     */
    public final void runJsCallback(String data)
    {

        AppContext appCtx = AppContext.instance;
        String callBackName = appCtx.getString("KEY_CallBackName", "");

        if (!callBackName.equals(""))
        {
            // 以转义后的字符串字面量传给页面的回调
            webView.loadUrl("javascript:" + callBackName + "(" + JSONObject.quote(String.valueOf(data)) + ")");
            PrefsUtil.putString("data", "KEY_CallBackName", "", appCtx.getContext());
        }
    }

    /**
     * Shows the bundled asset page and stores the URL that failed under the requesturl key, where
     * other code can read it back.
     */
    public void showOfflinePage(String url)
    {
        //加载本地的无网络提示页面
        webView.loadUrl("file:////android_asset/web/noNetwork.html");

        // 保存加载失败的网址
        PrefsUtil.putString("data", "requesturl", url, AppContext.instance.getContext());
    }

    //启动继续页面
    public void openWebPage(String url, String title)
    {
        // The new OtherActivity covers this one. When it closes, this activity's onStart runs any
        // stored openPage callback.
        Intent intent = new Intent(this, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    //生成随机文件名
    public String generateFileName(String type)
    {
        // A UUID with its dashes removed gives 32 hex characters, so generated names do not
        // collide in practice.
        String fileName = UUID.randomUUID().toString().replace("-", "");
        String suffix = null;

        // Matching is by substring on the whole Content-Type value, parameters included. The pdf
        // test stands apart from the chain below, so pdf stays only when no later test also
        // matches. Examples: application/pdf gives <uuid>.pdf, image/jpeg gives <uuid>.jpg, and
        // "text/plain; charset=utf-8" gives <uuid>.txt.
        if (type.contains("pdf"))
            suffix = "pdf";
        if (type.contains("ms-word") || type.contains("msword"))
            suffix = "doc";
        else if (type.contains("openxmlformats-officedocument.wordprocessingml.document"))
            suffix = "docx";
        else if (type.contains("ms-excel"))
            suffix = "xls";
        else if (type.contains("openxmlformats-officedocument.spreadsheetml.sheet"))
            suffix = "xlsx";
        else if (type.contains("text/plain"))
            suffix = "txt";
        else if (type.contains("openxmlformats-officedocument.presentationml.presentation"))
            suffix = "pptx";
        else if (type.contains("ms-powerpoint"))
            suffix = "ppt";
        else if (type.contains("jpg") || type.contains("jpeg"))
            suffix = "jpg";
        else if (type.contains("gif"))
            suffix = "gif";
        else if (type.contains("bmp"))
            suffix = "bmp";
        else if (type.contains("png"))
            suffix = "png";
        else if (type.contains("tif"))
            suffix = "tif";

        return fileName + "." + suffix;
    }

    //文件下载功能
    public class DownloadTask extends AsyncTask<String, Void, String>
    {

        /**
         * Runs on a worker thread and makes one GET with a 3-second read timeout. On a 200
         * response it derives a file name, streams the body into the app's external Downloads
         * folder and returns the name. On any other status, or on a URL or I/O error, it returns
         * null, which onPostExecute reports as a connection error.
         */
        @Override
        public String doInBackground(String... params)
        {
            String fileName = null;
            String url = params[0];
            HttpURLConnection httpUrlConnection = null;
            try
            {
                URL u = new URL(url);
                httpUrlConnection = (HttpURLConnection) u.openConnection();
                httpUrlConnection.setReadTimeout(3000);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setDoInput(true);
                if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode())
                {
                    InputStream inputStream = httpUrlConnection.getInputStream();

                    // The name comes from Content-Disposition when that header is present. It is
                    // either the text after the 'zh_cn' marker, or the text after filename= with
                    // quotes removed, and is URL-decoded either way. Example:
                    // filename*=UTF-8'zh_cn'a%20b.pdf and filename="a%20b.pdf" both give a b.pdf.
                    // Without a usable header, the name is generated from Content-Type.
                    String contentDisposition = httpUrlConnection.getHeaderField("Content-Disposition");
                    if (contentDisposition != null && contentDisposition.length() >= 1)
                    {
                        if(contentDisposition.indexOf("'zh_cn'")>-1){
                            String[] info = contentDisposition.split("'zh_cn'");
                            if(info.length > 1)
                                fileName = URLDecoder.decode(info[1], "UTF-8");
                            else
                                fileName = generateFileName(httpUrlConnection.getHeaderField("Content-Type"));
                        }
                        else
                        {
                            String[] info = contentDisposition.split("filename=");
                            if(info.length > 1)
                                fileName = URLDecoder.decode(info[1].replace("\"", ""), "UTF-8");
                            else
                                fileName = generateFileName(httpUrlConnection.getHeaderField("Content-Type"));
                        }
                    }
                    else
                        fileName = generateFileName(httpUrlConnection.getHeaderField("Content-Type"));

                    // 只保留文件名部分，避免写到下载目录之外
                    fileName = new File(fileName).getName();

                    // Any write failure is caught inside saveToDownloads, so the name is still
                    // returned here. onPostExecute then tells success from failure by whether the
                    // file exists.
                    saveToDownloads(fileName, inputStream);
                    inputStream.close();
                    return fileName;
                }
                else
                {
                    // Toast 只能在主线程显示
                    runOnUiThread(() -> {
                        // After this toast the method goes on to return null, and onPostExecute
                        // then shows its own connection-error toast as well.
                        Toast toast = Toast.makeText(MainActivity.this, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                        //设置Toast显示的位置，居中显示
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    });
                }

            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // disconnect runs on every path, including after the file name has been returned.
                if (httpUrlConnection != null)
                    httpUrlConnection.disconnect();
            }
            return null;
        }

        /**
         * Runs on the main thread. It dismisses the shared dialog, then looks for the returned
         * name in the same external Downloads folder that saveToDownloads writes to. If the file
         * is there, it shows the folder and opens the file with an ACTION_VIEW intent. If it is
         * missing, the save failed or was skipped because storage was not mounted. Any exception
         * while opening, such as no app for the type, shows attach_error.
         */
        @Override
        public void onPostExecute(String fileName)
        {
            super.onPostExecute(fileName);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (fileName != null)
            {
                try
                {
                    File directory = new ContextWrapper(MainActivity.this.getApplicationContext()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File out = new File(directory, fileName);
                    if (out.exists())
                    {
                        Toast.makeText(
                                AppContext.instance.getContext(),
                                "附件已经保存至 " + directory.getAbsolutePath() + " 文件夹",
                                Toast.LENGTH_SHORT).show();
                        Intent myIntent = MainActivity.this.createOpenFileIntent(AppContext.instance.getContext(), out);
                        MainActivity.this.startActivity(myIntent);
                    }
                    else
                        Toast.makeText(AppContext.instance.getContext(), "附件下载失败！", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    Toast.makeText(AppContext.instance.getContext(), R.string.attach_error, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(MainActivity.this, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                //设置Toast显示的位置，居中显示
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        /**
         * Runs on the main thread before doInBackground. The dialog can be cancelled with back but
         * not by touching outside it, and ProgressDismissListener is told of each dismissal.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("正在加载 ，请等待...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnDismissListener(new ProgressDismissListener(MainActivity.this));
                progressDialog.show();
            }
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
        }
    }


    //打开文件
    public Intent createOpenFileIntent(Context context, File file)
    {
        //根据文件后缀确定打开的类型
        String fileName = file.getName();
        String curFileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        String type = "*/*";       //默认类型

        if (curFileType.equals("pdf"))
            type = "application/pdf";//pdf文件
        else if (curFileType.equals("m4a") || curFileType.equals("mp3") || curFileType.equals("mid") ||
                curFileType.equals("xmf") || curFileType.equals("ogg") || curFileType.equals("wav"))
            type = "audio/*";//音频文件
        else if (curFileType.equals("3gp") || curFileType.equals("mp4"))
            type = "video/*";//视频文件
        else if (curFileType.equals("jpg") || curFileType.equals("gif") || curFileType.equals("png") ||
                curFileType.equals("jpeg") || curFileType.equals("bmp"))
            type = "image/*";//图片文件
        else if (curFileType.equals("apk"))
            type = "application/vnd.android.package-archive";//apk文件
        else if (curFileType.equals("pptx") || curFileType.equals("ppt"))
            type = "application/vnd.ms-powerpoint";//ppt文件
        else if (curFileType.equals("docx") || curFileType.equals("doc"))
            type = "application/msword";//word文件
        else if (curFileType.equals("xlsx") || curFileType.equals("xls"))
            type = "application/vnd.ms-excel";//excel文件

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the intent start from a non-activity context, such as the application
        // context that onPostExecute passes in. The read grant lets the receiving app open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must equal the FileProvider authority declared in the manifest.
        // getUriForFile throws when the file is outside that provider's configured paths, and
        // onPostExecute catches this.
        Uri uri = FileProvider.getUriForFile(context, "com.example.wlbsdt.fileprovider", file);
        intent.setDataAndType(uri, type);

        return intent;
    }

    //上传文件或拍照回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            //扫描二维码回传
            if (requestCode == 11002 && resultCode == Activity.RESULT_OK)
            {

                // With no stored callback, the scan text must pass AppContext.isUrl to be opened.
                // With a stored callback, the raw text goes to the page through runJsCallback,
                // which also clears the name.
                String callBackName = AppContext.instance.getString("KEY_CallBackName", "");

                Bundle bundle = data.getExtras();
                String url = bundle.getString("qr_scan_result"); //保存了二维码的url

                if (callBackName.equals(""))
                {
                    if (AppContext.isUrl(url))
                        openWebPage(url, "");
                    else
                        Toast.makeText(MainActivity.this, "扫描失败！", Toast.LENGTH_LONG).show();
                }
                else
                {
                    runJsCallback(url);
                }
            }
            else if (requestCode == 1 && resultCode == Activity.RESULT_OK) //上传文件
            {
                // There are three outcomes. A single pick supplies getData, a multiple pick
                // supplies ClipData, and the camera returns no data, so the stored photoPath is
                // used. Example: no data and photoPath /sdcard/123456.jpg give one file URI plus a
                // media-scan broadcast. A cancelled chooser fails the RESULT_OK test and reaches
                // the last else branch instead.
                Uri dataUri = null;
                if (data != null && resultCode == Activity.RESULT_OK)
                    dataUri = data.getData();
                Uri[] results = null;
                //没有返回数据时可能是拍照，使用拍照保存的路径
                if (dataUri == null && (data == null || data.getClipData() == null) && !TextUtils.isEmpty(photoPath))
                {
                    Uri fileUri = Uri.fromFile(new File(photoPath));
                    results = new Uri[]{fileUri};
                    // The media-scan broadcast makes the new photo visible to gallery apps.
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            fileUri));
                }
                // Replaces any photo result. When ClipData is present, only its items are used,
                // even if a single data string is also set.
                if (dataUri != null || (data != null && data.getClipData() != null))
                {
                    String dataString = data.getDataString();
                    Uri[] dataUris = null;
                    ClipData clipData = data.getClipData();
                    if (null != clipData)
                    {
                        dataUris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            dataUris[i] = uri;
                        }
                    }
                    else if (null != dataString)
                    {
                        dataUris = new Uri[]{Uri.parse(dataString)};
                    }
                    results = dataUris;
                }
                // results stays null when there is neither data nor a photo path, which the
                // WebView treats as no file chosen.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;

            }
            else
            {
                // Codes 3 and 2 differ only in the follow-up request code, 1133 or 1132. Both call
                // AppContext's requestLocation once fine location is held.
                if (requestCode == 3)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1133);
                    else
                    {
                        AppContext.instance.requestLocation();
                    }
                }
                else if (requestCode == 2)
                {
                    //授权定位权限
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1132);
                    else
                    {
                        AppContext.instance.requestLocation();
                    }


                }
                else
                {
                    if (filePathCallback == null) return;
                    //取消本次触发文件上传
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The ifs are independent and each checks its own code, so only one of them acts on any
     * result. 110 leads to the scanner and 112 back to openFileChooser. 1132 and 1133 call
     * requestLocation without looking at grantResults. 111 and then 114 continue the startup chain
     * from onCreate, asking for camera and then location. The result for 113 is not handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 110) // 扫描二维码所需的相机权限
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // 同意后转去扫描二维码界面
            {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 11002);
            }
            else
                Toast.makeText(MainActivity.this, "相机权限被拒绝，您必须允许相机权限才能进行二维码扫描，请在应用管理中打开权限。", Toast.LENGTH_LONG).show();
        }

        if (requestCode == 112)// 选择文件时申请的相机权限
        {
            // A grant reopens the chooser, whose camera check now passes. A denial answers the
            // pending choice with null so the page's file input is released.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // 同意后重新打开文件选择
                openFileChooser();
            else
            {
                Toast.makeText(MainActivity.this, "相机权限被拒绝，您必须允许相机权限才能上传文件，请在应用管理中打开权限。", Toast.LENGTH_LONG).show();
                //权限被拒绝，取消本次文件选择
                if (filePathCallback != null)
                {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }

        if (requestCode == 1132)
            AppContext.instance.requestLocation();
        if (requestCode == 1133)
            AppContext.instance.requestLocation();


        //重新获取定位权限
        if (requestCode == 114 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 113);

        //重新获取相机权限
        if (requestCode == 111 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 114);


    }

    /**
     * Unregisters exactly the three receivers registered in onCreate. Detaching both clients and
     * switching off JavaScript means later WebView callbacks no longer reach this finished
     * activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(jsCallbackReceiver);
        unregisterReceiver(hiddenViewReceiver);
        unregisterReceiver(downloaderTaskReceiver);
        webView.setWebChromeClient(null);// 退出前清空WebChromeClient
        webView.setWebViewClient(null);// 退出前清空WebViewClient

        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
    }

    /**
     * Reclaims AppContext.currentActivity and currentPage when returning from another screen, and
     * registers for accelerometer events. Because onPause removes the listener, shaking does
     * nothing while the activity is in the background.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //设为环境上下文
        AppContext.currentActivity = this;
        AppContext.currentPage = "main";

        //注册加速度传感器监听
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause()
    {
        sensorManager.unregisterListener(this); //解除加速度传感器的监听
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Removing a listener that onPause already removed has no further effect.
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    /**
     * When this activity becomes visible again, for example after an OtherActivity started by
     * openWebPage closes, the page function stored under KEY_openPageCallBackName is called with
     * no arguments. The name is then cleared so the function runs once.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        //执行 openPage 返回后的回调
        AppContext appCtx = AppContext.instance;
        String openPageCallbackName = appCtx.getString("KEY_openPageCallBackName", "");
        if (!openPageCallbackName.isEmpty())
        {
            webView.loadUrl("javascript:" + openPageCallbackName + "()");
            PrefsUtil.putString("data", "KEY_openPageCallBackName", "", appCtx.getContext());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {

    }

    /**
     * Accelerometer values are in m/s² and include gravity, so a phone lying still reads about 9.8
     * on one axis and does not trigger. When yyyurl holds a non-empty value, the phone vibrates
     * for 200 ms and opens that value in OtherActivity.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER)
        {
            //摇一摇：任一方向的加速度超过19时触发
            if ((Math.abs(values[0]) > 19 || Math.abs(values[1]) > 19 || Math.abs(values[2]) > 19))
            {
                String shakeUrl = AppContext.instance.getString("yyyurl", "");

                if (!shakeUrl.isEmpty())
                {
                    vibrator.vibrate(200);
                    openWebPage(shakeUrl, "");
                }
            }
        }
    }

    /**
     * Requires camera permission. Without it, request 112 is made, and a grant calls this method
     * again. For the manufacturer matched below, only an image picker is offered. Everywhere else,
     * a chooser over any openable file also offers the camera, whose output path goes into
     * photoPath. Both branches start request code 1.
     */
    public final void openFileChooser()
    {
        //判断是否拥有相机权限
        if (ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            Intent imageIntent = null;

            String manufacturer = "";
            try
            {
                manufacturer = Build.MANUFACTURER;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (!manufacturer.equals("") && manufacturer.toLowerCase().contains("vivo"))
            {
                //vivo 手机只选择图片
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                imageIntent.setType("image/*");
            }
            else
            {
                Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                videoIntent.setType("*/*");
                imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //设置照片文件的路径
                photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                //选择文件，同时提供拍照入口
                Intent chooserIntent = Intent.createChooser(videoIntent, "选择操作");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageIntent});
                imageIntent = chooserIntent;
            }
            startActivityForResult(imageIntent, 1);
        }
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 112);


    }

    /**
     * Called when a page link in webView leads to a download. It needs mounted external storage,
     * because saveToDownloads writes to the external Downloads folder.
     */
    public class DownloadStartListener implements DownloadListener
    {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        {
            //在做处理前，先判断SD卡是否是挂载的
            String sdState = Environment.getExternalStorageState();

            if (!sdState.equals(Environment.MEDIA_MOUNTED))
            {
                Toast toast = Toast.makeText(MainActivity.this, "需要SD卡。", Toast.LENGTH_LONG);
                //设置Toast显示的位置，居中显示
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            new DownloadTask().execute(url);
        }
    }

//    文件下载保存功能
    public void saveToDownloads(String fileName,InputStream data) {

        // Writes data to the app's external Download folder under fileName, but only when storage
        // is mounted. Otherwise it only logs, which leaves no file, so onPostExecute reports
        // failure. It never closes data; DownloadTask does that.
        String sdState = Environment.getExternalStorageState();

        if (sdState.equals(Environment.MEDIA_MOUNTED)) {

            try {

                ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());

                File directory = contextWrapper.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                File outputFile = new File(directory, fileName);

                // try-with-resources closes the output before the catch runs, so the delete below
                // acts on a closed file. A failure to open the file also lands in that catch.
                try (FileOutputStream fileOutput = new FileOutputStream(outputFile)) {

                    byte[] buffer = new byte[1024 * 2];    //一次最多接收的缓冲数据

                    int hasRead = 0;    //已经读取数据

                    // read returns -1 only at end of stream and may return fewer than 2048 bytes,
                    // so only hasRead bytes are written each time. Example: a 5000-byte body could
                    // arrive as reads of 2048, 2048 and 904.
                    while ((hasRead = data.read(buffer)) != -1) {

                        fileOutput.write(buffer, 0, hasRead);    //存数据
                    }
                    fileOutput.flush();
                } catch (IOException e) {

                    //下载中断时删掉不完整的文件，调用方据此报告下载失败
                    outputFile.delete();
                    // The rethrown exception is caught just below, so it never leaves this method.
                    // The caller learns of the failure only because the file is missing.
                    throw e;
                }

            } catch (FileNotFoundException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            }

        } else {

            Log.i("tag", "NO SDCard.");
        }
    }


}
