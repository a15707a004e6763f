/*
 * Hosts the app's whole user interface as a WebView page served by a local Python HTTP server, and
 * gives that page native features through a JavaScript bridge registered as window.hxapp. Startup
 * runs on a background thread: it shows a spinner page, copies the bundled www assets into the
 * files directory, writes machine.txt, starts Python, calls boot.start for the port and then loads
 * /m from 127.0.0.1. File inputs on the page are answered through fileCb, via a pick menu that
 * leads to the camera, to gallery pick plus crop, or to a batch multi-pick. Finished images are
 * downloaded from the local server into Pictures and listed in the "saved" JSON in preferences,
 * and can be reopened for a crop that writes back to the source. The saveLock/saving pair orders
 * openLast after a running save, and the cropBack fields carry the write-back target across the
 * crop activity round trip.
 */
package com.hx.scorefix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.hx.cropbridge.HxBatch;
import com.hx.cropbridge.HxCrop;
import com.hx.cropbridge.HxPick;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView. Callbacks arrive on the UI thread, bridge methods on a
 * WebView binder thread, and saves, uploads and startup on threads it starts itself, so shared
 * fields are volatile or marshalled through runOnUiThread.
 */
public class MainActivity extends Activity {

    /**
     * Log tags. Crop and batch flows log under their own tags so each flow can be filtered on its
     * own.
     */
    private static final String TAG = "ScoreFix";

    private static final String CROP_TAG = "ScoreFixCrop";

    private static final String BATCH_TAG = "ScoreFixBatch";

    /**
     * Shown at once with loadData while the server starts. It defines the global setPct(n,t),
     * which the Java setPct drives through evaluateJavascript; once the real page replaces it,
     * those calls fail inside a JS try and do nothing.
     */
    private static final String BOOT_HTML =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
          + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
          + "<style>html,body{height:100%;margin:0}body{display:flex;flex-direction:column;"
          + "align-items:center;justify-content:center;background:#F1F3F7;color:#3B434E;"
          + "font-family:-apple-system,BlinkMacSystemFont,'PingFang SC','Microsoft YaHei',system-ui,sans-serif}"
          + ".ring{width:38px;height:38px;border-radius:50%;border:3px solid rgba(245,102,12,.16);"
          + "border-top-color:#F5660C;animation:sp .8s linear infinite}"
          + "@keyframes sp{to{transform:rotate(360deg)}}"
          + ".t{margin-top:16px;font-size:15px;color:#12151A}"
          + ".p{margin-top:6px;font-size:13.5px;color:#6A7381;font-variant-numeric:tabular-nums}</style></head>"
          + "<body><div class=\"ring\"></div><div class=\"t\" id=\"t\">正在启动翻新引擎</div>"
          + "<div class=\"p\" id=\"p\">0%</div>"
          + "<script>function setPct(n,t){document.getElementById('p').textContent=n+'%';"
          + "if(t){document.getElementById('t').textContent=t;}}</script></body></html>";

    // Look of the "saved" list dialog, from the tokens in HXNativeListTokens
    private static final int HX_LIST_BODY_COLOR = HXNativeListTokens.bodyColor;
    private static final float HX_LIST_BODY_SP = HXNativeListTokens.bodySize;
    /**
     * Fraction of the screen height used as the dialog's distance from the bottom edge when the
     * page passes no menu position.
     */
    private static final float HX_LIST_BOTTOM_INSET_RATIO = HXNativeListTokens.listBottomInsetRatio;
    private static final int HX_LIST_CARD_BG = HXNativeListTokens.cardBg;
    private static final float HX_LIST_CARD_RADIUS = HXNativeListTokens.cardRadius;
    private static final int HX_LIST_CARD_STROKE = HXNativeListTokens.cardStroke;
    private static final int HX_LIST_CLOSE_BG = HXNativeListTokens.closeBg;
    private static final float HX_LIST_CLOSE_RADIUS = HXNativeListTokens.closeRadius;
    private static final int HX_LIST_CLOSE_STROKE = HXNativeListTokens.closeStroke;
    private static final int HX_LIST_COUNT_COLOR = HXNativeListTokens.countColor;
    /**
     * Used twice in showSavedList: as the fallback height cap and as an upper bound even when a
     * menu position is given.
     */
    private static final float HX_LIST_MAX_HEIGHT_RATIO = HXNativeListTokens.listMaxHeightRatio;
    private static final int HX_LIST_META_COLOR = HXNativeListTokens.metaColor;
    private static final int HX_LIST_MUTED_COLOR = HXNativeListTokens.mutedColor;
    private static final int HX_LIST_PRESSED = HXNativeListTokens.pressedColor;
    private static final int HX_LIST_ROW_SEP = HXNativeListTokens.rowSeparatorColor;
    private static final int HX_LIST_SEP = HXNativeListTokens.separatorColor;
    private static final int HX_LIST_SUBTITLE_COLOR = HXNativeListTokens.subtitleColor;
    private static final int HX_LIST_TITLE_COLOR = HXNativeListTokens.titleColor;
    private static final float HX_LIST_TITLE_SP = HXNativeListTokens.titleSize;

    /**
     * Assigned once in onCreate. Later code still null-checks it before use.
     */
    private WebView web;
    /**
     * Written by the startup thread once boot.start returns, and read by bridge, save and upload
     * threads, hence volatile. Until then the initial value is used.
     */
    private volatile int port = 8790;
    /**
     * Pending file chooser callback from the page. It must be answered exactly once; giveBack
     * clears it after answering, and a new chooser request first answers the old one with null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Content Uri the camera app writes into. onActivityResult reads it back for REQ_CAMERA.
     */
    private Uri cameraOut;
    private SharedPreferences prefs;
    /**
     * Destination Uri of the newest save, restored from the "last" preference. Written on the save
     * thread and read on bridge threads.
     */
    private volatile String lastUri;

    /**
     * Request codes, kept apart from UCrop.REQUEST_CROP so onActivityResult can route each result.
     */
    private static final int REQ_CAMERA = 1001;
    private static final int REQ_GALLERY = 1002;
    private static final int REQ_STORAGE = 1003;
    private static final int REQ_BATCH = 1004;

    /**
     * True from launching the multi-pick intent until its result arrives, so a second tap cannot
     * start another pick.
     */
    private boolean batchPicking = false;
    private HxBatch.Stream batchStream;
    /**
     * Guards saving. openLast waits on this monitor, and the finally block of doSaveToPhone
     * notifies it.
     */
    private final Object saveLock = new Object();

    private boolean saving = false;

    /**
     * Snapshot of a file handed to another viewer. onResume compares its size and mtime, and
     * adoptNewInDownloads compares openT0 against MediaStore date_added seconds.
     */
    private String openPath;
    private long openT0, openSize, openMtime;

    // Screen rectangle of the page's pick button, reported by the injected shim (device px)
    private volatile float pickX, pickY, pickW, pickH;
    /**
     * Stays true after the first report, so later menus reuse the last rectangle even if a fresh
     * report is late.
     */
    private volatile boolean pickRectGot = false;

    /**
     * Builds and configures the WebView, registers the bridge and clients, shows the boot page,
     * then starts the server on a background thread.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript is needed for the hxapp bridge and for every evaluateJavascript call. Text
        // zoom is fixed at 100 so the system font scale does not change the page layout.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setTextZoom(100);
        // On API 29 and above, forced darkening is turned off so the page keeps its own colors.
        if (Build.VERSION.SDK_INT >= 29) {

            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        s.setAllowFileAccess(false);
        prefs = getSharedPreferences("scorefix", MODE_PRIVATE);
        lastUri = prefs.getString("last", null);
        Diag.init(this);

        // Below API 29, writing into public Pictures needs the storage permission, so it is asked
        // for up front. If nothing is pending, the result handler does nothing with the answer.
        if (Build.VERSION.SDK_INT < 29 && !hasStorage()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE);
        }

        // Bridge object exposed to the page as window.hxapp. Its methods run on a WebView binder
        // thread, so UI work is posted and blocking work gets its own thread.
        web.addJavascriptInterface(new Object() {

            // PayTask.payV2 blocks, so it runs on its own thread. The resultStatus string is
            // handed to window.hxPayResult; it is "6001" when the result has no status and "9000X"
            // when the call throws.
            @JavascriptInterface
            public void payApp(final String orderStr) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String status = "6001";
                        try {

                            Map<String, String> result = new PayTask(MainActivity.this).payV2(orderStr, true);
                            Log.i(TAG, "支付宝返回: " + result);
                            if (result != null && result.get("resultStatus") != null) {
                                status = result.get("resultStatus");
                            }
                        } catch (Throwable th) {
                            Log.w(TAG, "payApp 失败", th);
                            status = "9000X";
                        }
                        // Single quotes are stripped because the code is spliced into a
                        // single-quoted JS string literal below.
                        final String code = status.replace("'", "");
                        if (web != null) {
                            // evaluateJavascript must run on the WebView's thread, hence the post.
                            web.post(new Runnable() { @Override public void run() {
                                web.evaluateJavascript(
                                        "window.hxPayResult && window.hxPayResult('" + code + "')", null);
                            }});
                        }
                    }
                }).start();
            }

            // Hands any URL to the system as ACTION_VIEW. NEW_TASK lets it start cleanly from the
            // binder thread, and failures are only logged.
            @JavascriptInterface
            public void openExternal(String url) {
                try {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    Log.i(TAG, "openExternal: " + url);
                } catch (Throwable t) {
                    Log.w(TAG, "openExternal 失败: " + url, t);
                }
            }

            // Builds the local server's /out/ URL for the name and takes the same path as a tapped
            // /out/ link.
            @JavascriptInterface
            public void saveToPhone(String name) {
                Log.i(TAG, "页面请求存到手机: " + name);

                saveToPhoneBy("http://127.0.0.1:" + port + "/out/" + Uri.encode(name));
            }

            @JavascriptInterface
            public void exportDiag() {

                Diag.share(MainActivity.this);
            }

            @JavascriptInterface
            public void exportApk() {

                Diag.shareApk(MainActivity.this);
            }

            // Writes the text to the clipboard under a fixed label. A failure is only logged, so
            // the page gets no error.
            @JavascriptInterface
            public void copyText(String text) {
                try {

                    ClipboardManager cm = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("机器码", text));
                    Log.i(TAG, "剪贴板已写入： " + text);
                } catch (Throwable t) {
                    Log.w(TAG, "写剪贴板失败", t);
                }
            }

            // Reopens a draft from the private draft folder in the cropper. A missing or empty
            // name, a name with a path separator, a file that does not exist, or a decode error
            // all fall back to openLast.
            @JavascriptInterface
            public void openDraft(String name) {
                Log.i(TAG, "点图进编辑器: " + name);
                try {
                    if (name != null && !name.isEmpty()) {

                        // The page passes the name URL-encoded, so it is decoded before the
                        // separator check.
                        String fn = java.net.URLDecoder.decode(name, "UTF-8");

                        // Only plain file names inside the draft folder
                        if (fn.indexOf('/') < 0 && fn.indexOf('\\') < 0) {
                            File f = new File(draftDir(), fn);
                            if (f.isFile()) {
                                openDraftFile(f);
                                return;
                            }
                            Log.w(TAG, "草稿文件不在，退回最近一张: " + f.getAbsolutePath());
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "打开草稿失败", t);
                }

                openLast();
            }

            // Opens the newest save in the cropper. With nothing saved yet it shows the saved list
            // if that list has entries, and otherwise a hint.
            @JavascriptInterface
            public void openLast() {

                // Wait (up to a minute) for a running save so lastUri is the newest file
                synchronized (saveLock) {
                    long t = System.currentTimeMillis();
                    // wait(1000) releases the lock so the save thread's finally can take it, and
                    // the loop re-checks every second. The one-minute limit counts from entry, and
                    // an interrupt ends the wait early.
                    while (saving && System.currentTimeMillis() - t < 60000) {
                        try { saveLock.wait(1000); } catch (InterruptedException ie) { break; }
                    }
                }
                if (lastUri == null || lastUri.isEmpty()) {

                    try {
                        // An unparseable list is ignored here and falls through to the hint toast.
                        if (new JSONArray(prefs.getString("saved", "[]")).length() > 0) {
                            showSavedList();
                            return;
                        }
                    } catch (Throwable ignore) { }
                    toast("还没保存过，先点「保存到手机」");
                    return;
                }
                openUri(lastUri);
            }

            // Zero means there is no menu position, so showSavedList places the dialog by screen
            // ratio.
            @JavascriptInterface
            public void openSaved() {
                showSavedList(0f);
            }

            // The value is multiplied by the display density in showSavedList and used as the
            // dialog's offset from the bottom.
            @JavascriptInterface
            public void openSavedAt(float menuBottomCssPx) {
                showSavedList(menuBottomCssPx);
            }

            // Returns 0 when the stored list cannot be parsed.
            @JavascriptInterface
            public int savedCount() {
                try { return new JSONArray(prefs.getString("saved", "[]")).length(); }
                catch (Throwable t) { return 0; }
            }

            @JavascriptInterface
            public void ping(String s) {
                Log.i(TAG, "页面: " + s);
            }

            // Skips the pick menu. If no file input is waiting, deliverSingle sends the photo
            // through uploadThenHxPicked instead of a chooser callback.
            @JavascriptInterface
            public void takePhoto() {
                Log.i(TAG, "页面点「拍 照」→ 直接开相机（不弹菜单）");
                runOnUiThread(() -> startCamera());
            }

            // Receives the pick button rectangle in device pixels relative to the WebView's
            // top-left; the shim multiplies CSS values by devicePixelRatio. It is called on a
            // binder thread, hence the volatile fields.
            @JavascriptInterface
            public void pickRect(float x, float y, float w, float h) {
                pickX = x; pickY = y; pickW = w; pickH = h;
                pickRectGot = true;
                Log.i(BATCH_TAG, "网页报来「选 图」按钮的矩形: " + x + "," + y + " " + w + "x" + h);
            }
        }, "hxapp");

        web.setWebViewClient(new WebViewClient() {

            // URLs containing /out/ are saved instead of opened. Pages of the local server load
            // in the WebView, where the bridge is; any other URL, an outside http(s) site too,
            // goes to the system, and returning true stops the WebView from trying it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl().toString();
                if (u.contains("/out/")) {
                    saveToPhoneBy(u);
                    return true;
                }
                if (u.startsWith("http://127.0.0.1:" + port + "/")) return false;
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Throwable t) {
                    Log.w(TAG, "外部 scheme 打不开: " + u, t);
                }
                return true;
            }
            // Runs after every page load, including the boot page. There the shim finds no pick
            // element and reports nothing, and a new page gets a fresh window, so the
            // __hxPickRectDone guard does not carry over.
            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);

                injectPickRectShim();

                Diag.startupOk(MainActivity.this, url);
            }

            // Only a failed main document replaces the page; failures of images or scripts inside
            // it are ignored.
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                super.onReceivedError(v, req, err);
                if (!req.isForMainFrame()) return;
                Diag.startupFail(MainActivity.this, req.getUrl().toString(),
                        String.valueOf(err.getDescription()));
                showStartupError(v, req.getUrl().toString(), String.valueOf(err.getDescription()));
            }
        });
        // Returning true promises the WebView that cb will be answered. The earlier callback is
        // answered with null first so that input is not left hanging.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                showPickMenu();
                return true;
            }
        });

        setContentView(web);

        // The spinner page goes up before the slow startup so setPct has something to update.
        web.loadData(BOOT_HTML, "text/html; charset=utf-8", "utf-8");

        // Order matters: www must exist before boot.start gets its path, Python must be started
        // before getModule, and port must be set before the URL is built. Any failure replaces the
        // page with the stack trace.
        new Thread(() -> {
            try {
                setPct(10, "正在启动翻新引擎");
                File www = new File(getFilesDir(), "www");
                // Copies every asset again on each launch, overwriting earlier copies.
                copyWww(www);

                // Writes ANDROID_ID, or a fixed fallback when it is null or empty, into the files
                // directory that is later passed to boot.start. A failure is logged and startup
                // goes on.
                try (java.io.FileWriter fw = new java.io.FileWriter(
                        new File(getFilesDir(), "machine.txt"))) {
                    String aid = android.provider.Settings.Secure.getString(
                            getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    fw.write(aid != null && !aid.isEmpty() ? aid : "android-unknown");
                    Log.i(TAG, "machine.txt 已写");
                } catch (Throwable th) {
                    Log.w(TAG, "写 machine.txt 失败", th);
                }
                setPct(30, "正在准备网页");

                // Python.start may only run once per process, and onCreate can run again for a
                // recreated activity.
                if (!Python.isStarted()) {
                    Python.start(new AndroidPlatform(getApplicationContext()));
                }

                setPct(55, "正在启动翻新程序");
                PyObject boot = Python.getInstance().getModule("boot");

                setPct(75, "正在加载翻新版式");
                // boot.start gets the files and www directories and returns the port it serves on
                // as an int.
                port = boot.callAttr("start",
                        getFilesDir().getAbsolutePath(),
                        www.getAbsolutePath()).toInt();

                setPct(95, "正在打开界面");
                String url = "http://127.0.0.1:" + port + "/m";
                Log.i(TAG, "服务起来了: " + url);
                runOnUiThread(() -> web.loadUrl(url));
            } catch (Throwable t) {
                Log.e(TAG, "启动失败", t);

                // Only & and < are escaped, which is enough for the trace to render as text inside
                // the pre block.
                String stack = Log.getStackTraceString(t)
                        .replace("&", "&amp;").replace("<", "&lt;");
                runOnUiThread(() -> web.loadData(
                        "<pre style=\"font-size:11px;padding:12px;white-space:pre-wrap\">启动失败:" + stack + "</pre>",
                        "text/html; charset=utf-8", "utf-8"));
            }
        }).start();
    }

    /**
     * Shows the failed address and reason with a retry link. The base URL is the failed address,
     * and tapping the link goes through shouldOverrideUrlLoading like any other http link.
     */
    private void showStartupError(final WebView v, final String url, final String reason) {
        String u = url != null ? url : "";
        String html =
            "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
          + "<div style=\"font:15px sans-serif;padding:22px;line-height:1.8;color:#b00\">"
          + "<b>页面加载失败</b><br><br>"
          + "<span style=\"color:#333\">地址：</span>" + u + "<br>"
          + "<span style=\"color:#333\">原因：</span>" + reason + "<br><br>"
          + "<a href=\"" + u + "\" style=\"display:inline-block;padding:10px 18px;border-radius:8px;"
          + "background:#F5660C;color:#fff;text-decoration:none\">重试</a>"
          + "</div>";
        v.loadDataWithBaseURL(u, html, "text/html", "UTF-8", null);
    }

    /**
     * Apostrophes are removed because the text sits in a single-quoted JS literal. The JS try
     * makes calls after the boot page is gone do nothing.
     */
    private void setPct(final int pct, final String text) {
        runOnUiThread(() -> {
            try {

                String safe = text == null ? "" : text.replace("'", "");
                web.evaluateJavascript(
                        "try{setPct(" + pct + ",'" + safe + "')}catch(e){}", null);
            } catch (Throwable ignore) { }
        });
    }

    /**
     * Holds one save waiting for the storage permission answer. A second request before the answer
     * replaces it.
     */
    private volatile String pendingSaveUrl;

    /**
     * Can be called from a bridge thread or the UI thread, so the permission request is posted to
     * the UI thread. The save itself resumes in onRequestPermissionsResult.
     */
    private void saveToPhoneBy(String url) {
        if (Build.VERSION.SDK_INT < 29 && !hasStorage()) {
            pendingSaveUrl = url;
            runOnUiThread(() -> ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE));
            return;
        }
        doSaveToPhone(url);
    }

    private boolean hasStorage() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only REQ_STORAGE is handled, and only the first result (write storage) is checked. The
     * pending URL is taken and cleared before either branch runs.
     */
    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        if (req != REQ_STORAGE) return;
        String url = pendingSaveUrl;
        pendingSaveUrl = null;
        if (r != null && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) {
            if (url != null) doSaveToPhone(url);
        } else if (url != null) {
            toast("没给存储权限，存不进「下载」文件夹（到系统设置里给这个 App 开存储）");
        }
    }

    /**
     * saving is set before the thread starts, so an openLast arriving right after already waits.
     * The target name is the last path segment, decoded and cut after its last slash or backslash;
     * "." and ".." fall back to the default name, for example a decoded dir/x.png becomes x.png.
     */
    private void doSaveToPhone(final String urlIn) {
        synchronized (saveLock) { saving = true; }
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                String fn = "示例图文翻新.png";
                String q = Uri.parse(urlIn).getLastPathSegment();
                if (q != null && q.length() > 0) {
                    String d = java.net.URLDecoder.decode(q, "UTF-8");
                    d = d.substring(Math.max(d.lastIndexOf('/'), d.lastIndexOf('\\')) + 1);
                    if (!d.isEmpty() && !".".equals(d) && !"..".equals(d)) fn = d;
                }
                // Fetches the image from the local server with a 10 s connect and 120 s read
                // timeout. Any status other than 200 throws and ends in the failure toast; the
                // connection is closed in finally either way.
                c = (HttpURLConnection) new URL(urlIn).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(120000);
                c.connect();
                int code = c.getResponseCode();
                Log.i(TAG, "取文件 HTTP " + code + "  " + urlIn);
                if (code != 200) throw new RuntimeException("服务返回 HTTP " + code);

                String savedName;
                try (InputStream in = c.getInputStream()) {
                    if (Build.VERSION.SDK_INT >= 29) {

                        String mime = mimeFor(fn);
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fn);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + "/示例图文翻新");
                        Uri dst = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (dst == null) throw new RuntimeException("插不进 MediaStore");
                        try (OutputStream o = getContentResolver().openOutputStream(dst)) {
                            copy(in, o);
                        } catch (Throwable t) {
                            // A copy cut short leaves no empty or truncated row in the gallery.
                            getContentResolver().delete(dst, null, null);
                            throw t;
                        }
                        savedName = "相册/示例图文翻新/" + fn;
                        rememberSaved(fn, dst.toString());
                    } else {

                        // The result of mkdirs is not checked; if the folder cannot be made, the
                        // FileOutputStream below throws.
                        File dir = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "示例图文翻新");
                        dir.mkdirs();
                        File out = new File(dir, fn);
                        // Never overwrite: name(2).ext, name(3).ext, ...
                        for (int i = 2; out.exists(); i++) {
                            // base and ext come from fn on every pass, so suffixes never pile up:
                            // a.png tries a(2).png, then a(3).png. A name with a leading dot, such
                            // as .png, keeps the whole name as base and becomes .png(2).
                            int dot = fn.lastIndexOf('.');
                            String base = dot > 0 ? fn.substring(0, dot) : fn;
                            String ext = dot > 0 ? fn.substring(dot) : "";
                            out = new File(dir, base + "(" + i + ")" + ext);
                        }
                        try (OutputStream o = new FileOutputStream(out)) {
                            copy(in, o);
                        } catch (Throwable t) {
                            out.delete();
                            throw t;
                        }

                        // A direct file write is not indexed by itself, so it is scanned so the
                        // gallery and the MediaStore lookups in resolveOpenUri can find it.
                        MediaScannerConnection.scanFile(this,
                                new String[]{out.getAbsolutePath()},
                                new String[]{mimeFor(out.getName())}, null);
                        savedName = "相册/示例图文翻新/" + out.getName();
                        rememberSaved(out.getName(), "file://" + out.getAbsolutePath());
                    }
                }
                Log.i(TAG, "已存到 " + savedName);
                // The toast shows only the part after the last slash, which is the final file
                // name.
                toast("已存到手机相册「示例图文翻新」：" + savedName.substring(savedName.lastIndexOf('/') + 1));
            } catch (Throwable t) {
                Log.e(TAG, "存到手机失败", t);
                toast("存失败了：" + t.getMessage());
            } finally {
                // Runs on success and on failure alike, so openLast waiters always wake.
                if (c != null) c.disconnect();
                synchronized (saveLock) { saving = false; saveLock.notifyAll(); }
            }
        }).start();
    }

    /**
     * Copies until read returns -1 and flushes. Neither stream is closed here; callers own them
     * through try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.flush();
    }

    /**
     * Picks the type by extension, ignoring case. Any other extension is labelled image/png.
     */
    private static String mimeFor(String fn) {
        String f = fn.toLowerCase(Locale.ROOT);
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".tif") || f.endsWith(".tiff")) return "image/tiff";
        return "image/png";
    }

    /**
     * lastUri is updated in memory even if the preference write below fails. The list is newest
     * first and capped at 50: the new entry plus at most 49 old ones, with no merging of
     * duplicates. A null dest is stored as an empty string. Saves run on their own threads, so
     * one at a time reads and writes the list, and none is lost.
     */
    private synchronized void rememberSaved(String name, String dest) {
        lastUri = dest;
        try {
            JSONArray old = new JSONArray(prefs.getString("saved", "[]"));
            JSONArray neu = new JSONArray();
            // Newest first, keep at most 50 entries
            neu.put(new JSONObject().put("n", name).put("u", dest == null ? "" : dest));
            for (int i = 0; i < old.length() && i < 49; i++) neu.put(old.get(i));
            prefs.edit().putString("saved", neu.toString())
                    .putString("last", dest == null ? "" : dest).apply();
        } catch (Throwable t) {
            Log.e(TAG, "记保存清单失败", t);
        }
    }

    /**
     * Private folder holding drafts; openDraft only opens plain file names directly inside it.
     */
    private File draftDir() {
        return new File(getFilesDir(), "翻新结果");
    }

    /**
     * Crops the draft in place. draft and note are both the file name, so after a write-back the
     * page is told through hxEdited.
     */
    private void openDraftFile(final File f) {
        runOnUiThread(() -> {
            try {

                Log.i(CROP_TAG, "点图 → uCrop（裁完写回这个草稿）: " + f.getAbsolutePath());
                startCropForWriteBack(uriFor(f), f, null, f.getName(), f.getName());
            } catch (Throwable t) {
                Log.e(TAG, "打开草稿失败", t);
                toast("打不开这张：" + t.getMessage());
            }
        });
    }

    private void openUri(final String uriStr) {
        openUri(uriStr, null);
    }

    /**
     * The display name falls back from the given hint to the resolved file's name, then to the
     * MediaStore DISPLAY_NAME, then to a generic label. Formats HxCrop.decodable rejects, and
     * image/tiff, are refused with an explanation, and everything else is copied into cache before
     * cropping.
     */
    private void openUri(final String uriStr, final String hintNameIn) {
        runOnUiThread(() -> {
            String hintName = hintNameIn;
            try {

                Uri uri = resolveOpenUri(uriStr);
                if (uri == null) {
                    toast("这条记录没带上位置（旧版存的）——重新存一次就能打开了");
                    return;
                }

                // lastResolvedPath is a side output of the resolveOpenUri call above; both run on
                // the UI thread, so it belongs to this call.
                File srcFile = lastResolvedPath != null ? new File(lastResolvedPath) : null;
                if (hintName == null || hintName.isEmpty()) {
                    hintName = srcFile != null ? srcFile.getName() : null;
                }
                if (hintName == null || hintName.isEmpty()) hintName = displayNameOf(uri);
                if (hintName == null || hintName.isEmpty()) hintName = "这张图";
                String mime = null;
                try { mime = getContentResolver().getType(uri); } catch (Throwable ignore) { }

                if (!HxCrop.decodable(hintName) || "image/tiff".equals(mime)) {
                    Log.w(CROP_TAG, "这张安卓解不了（" + hintName + " / " + mime + "）⇒ 不进 uCrop，如实说明");
                    toast("这张是「" + suffixOf(hintName) + "」——安卓解不了这种格式（黑白结果存的就是 TIFF），这个 App 里裁不了。"
                            + "要裁就先按「灰度」或「彩色」重新翻新再存（那两种存的是 PNG/JPG，能裁）。");
                    return;
                }

                // The cropper reads a private cache copy rather than the source Uri. A zero-byte
                // or unreadable source is reported as gone, and a partial copy is deleted.
                File cacheCopy = null;
                Uri cacheUri;
                try {
                    File cacheShot = new File(getCacheDir(), "shot");
                    cacheShot.mkdirs();
                    cacheCopy = new File(cacheShot,
                            "open_" + System.currentTimeMillis() + HxCrop.extFor(hintName));
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream o = new FileOutputStream(cacheCopy)) {
                        if (in == null) throw new IOException("读不到这张图");
                        HxCrop.copy(in, o);
                    }
                    if (cacheCopy.length() <= 0) {
                        throw new IOException("这张图是空的（0 字节）");
                    }
                    cacheUri = Uri.fromFile(cacheCopy);
                    Log.i(CROP_TAG, "打开前把源图复制到 cache（绕开 URI 权限问题）: "
                            + cacheCopy + "  " + cacheCopy.length() + " 字节");
                } catch (Throwable ce) {

                    Log.w(CROP_TAG, "源图读不出来了（复制到 cache 失败）: " + uri, ce);
                    if (cacheCopy != null && cacheCopy.isFile()) cacheCopy.delete();
                    toast("这张图现在读不出来了（可能已经从相册里删掉/挪走）——重新翻新一张、再点「保存」就能打开");
                    return;
                }

                // The result goes back to the real file when its path is known and the file still
                // exists; otherwise it goes back to the original content Uri.
                if (srcFile != null && srcFile.isFile()) {
                    startCropForWriteBack(cacheUri, srcFile, null, null, hintName);
                } else {
                    startCropForWriteBack(cacheUri, null, uri, null, hintName);
                }
            } catch (Throwable t) {
                Log.e(TAG, "打开失败", t);
                toast("打不开：" + t.getMessage());
            }
        });
    }

    /**
     * Returns null when there is no row or the query throws. The caller then uses a generic name.
     */
    private String displayNameOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable t) {
            Log.w(CROP_TAG, "问文件名失败（不影响打开，只是少一道格式闸）: " + uri, t);
        }
        return null;
    }

    /**
     * Write-back target for the crop in flight. These fields are set by startCropForWriteBack,
     * read in onActivityResult, and cleared before each crop and after every outcome; a non-null
     * file or Uri marks the result as a write-back rather than a pick for the page.
     */
    private File cropBackFile;
    private Uri cropBackUri;
    private String cropBackDraft;
    private String cropBackNote;
    private String cropBackWarn;

    /**
     * Set only by resolveOpenUri: the file path it resolved, or null when it passed a Uri through.
     */
    private String lastResolvedPath;

    private Uri resolveOpenUri(String uriStr) {
        lastResolvedPath = null;
        String path = null;
        Uri passthrough = null;
        if (uriStr == null || uriStr.isEmpty() || "null".equals(uriStr)) {
            path = findByName();
        } else {
            Uri u = Uri.parse(uriStr);
            if ("file".equals(u.getScheme())) path = u.getPath();
            else passthrough = u;
        }
        Uri mediaUri = null;
        if (path != null) {
            lastResolvedPath = path;
            mediaUri = mediaUriFor(path);
            if (mediaUri == null) {
                File f = new File(path);
                if (f.isFile()) {
                    mediaUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                }
            }
        }
        return mediaUri != null ? mediaUri : passthrough;
    }

    private void clearCropBack() {
        cropBackFile = null; cropBackUri = null; cropBackDraft = null;
        cropBackNote = null; cropBackWarn = null;
    }

    /**
     * Only draft crops tell the page, so the editor can leave without a change.
     */
    private void notifyEditCancel() {
        if (web != null && cropBackDraft != null) {
            try {
                web.evaluateJavascript(
                        "try{window.hxEditCancel&&window.hxEditCancel()}catch(e){}", null);
            } catch (Throwable ignore) { }
        }
    }

    private Uri uriFor(File f) {
        try {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        } catch (Throwable t) {
            Log.w(CROP_TAG, "转 FileProvider Uri 失败，退回 file://: " + f, t);
            return Uri.fromFile(f);
        }
    }

    /**
     * src is what the cropper reads, and srcFile or srcUri is where the result is written back;
     * without either there is nowhere to write. The original name sets the output extension and
     * format. A format HxCrop cannot encode in place gets a warning suffix for the final toast.
     */
    private void startCropForWriteBack(Uri src, File srcFile, Uri srcUri,
                                       String draft, String note) {
        clearCropBack();
        if (src == null) { toast("打不开这张图"); return; }
        if (srcFile == null && srcUri == null) {
            toast("不知道这张图存在哪儿，裁不了");
            return;
        }
        cropBackFile = srcFile;
        cropBackUri = srcUri;
        cropBackDraft = draft;
        cropBackNote = note;

        // Uses the file name, else the note (the display name the caller hands in), else the Uri's
        // last segment, else crop.jpg, so a .jpg extension and format are chosen.
        String orig = srcFile != null ? srcFile.getName()
                : note != null && !note.isEmpty() ? note
                : (srcUri != null && srcUri.getLastPathSegment() != null
                   ? srcUri.getLastPathSegment() : "crop.jpg");
        try {
            String ext = HxCrop.extFor(orig);
            if (!HxCrop.encodableInPlace(orig)) {
                cropBackWarn = "（原来是 " + suffixOf(orig) + "，安卓编不了这种格式，已按 PNG 写回同一个文件）";
            }

            File cacheShot = new File(getCacheDir(), "shot");
            cacheShot.mkdirs();
            File cdst = new File(cacheShot, "wb_" + System.currentTimeMillis() + ext);
            Intent intent = HxCrop.intent(this, src, cdst,
                    HxCrop.formatFor(orig), 95);
            Log.i(CROP_TAG, "拉起裁剪界面（裁完写回 "
                    + (cropBackFile != null ? cropBackFile.getAbsolutePath() : String.valueOf(cropBackUri))
                    + "）: " + intent.getComponent().flattenToShortString()
                    + "  src=" + src + "  dst=" + cdst);
            // Shares UCrop.REQUEST_CROP with startCrop; the cropBack fields set above tell the two
            // apart when the result returns.
            startActivityForResult(intent, UCrop.REQUEST_CROP);
        } catch (Throwable t) {
            Log.e(CROP_TAG, "打不开裁剪", t);
            toast("打不开裁剪：" + t.getMessage());
            // Cleared on failure so a later crop result is not taken as a write-back.
            clearCropBack();
        }
    }

    /**
     * For example a.tif gives .tif, a name without a dot gives the unknown-format label, and null
     * gives an empty string.
     */
    private static String suffixOf(String name) {
        if (name == null) return "";
        int d = name.lastIndexOf('.');
        return d >= 0 ? name.substring(d) : "未知格式";
    }

    /**
     * Writes the cropped image over the original through HxCrop.writeBack and reports the outcome
     * in a toast. Draft crops also refresh the page; the caller clears the cropBack state
     * afterwards.
     */
    private boolean writeCropBackAndTellPage(Uri out) {
        if (!HxCrop.writeBack(this, out, cropBackFile, cropBackUri)) {
            toast("裁剪完成，但写回文件失败（日志里能看到原因）");
            return false;
        }

        // Files outside the app's private dir are rescanned so the gallery shows the new version
        try {
            if (cropBackFile != null && cropBackFile.isFile()
                    && !cropBackFile.getAbsolutePath().startsWith(getFilesDir().getAbsolutePath())) {
                MediaScannerConnection.scanFile(this,
                        new String[]{cropBackFile.getAbsolutePath()},
                        new String[]{mimeFor(cropBackFile.getName())}, null);
            }
        } catch (Throwable t) {
            Log.w(CROP_TAG, "写回后扫媒体库失败（不影响文件本身）", t);
        }
        // The note defaults to a generic word, and the warning is empty unless
        // startCropForWriteBack set one.
        String note = cropBackNote != null ? cropBackNote : "文件";
        String warn = cropBackWarn != null ? cropBackWarn : "";
        if (cropBackDraft != null) {
            toast("已裁好并写回：" + note + warn + "，回网页看图");
            notifyPageEdited();
        } else {
            toast("已裁好并写回：" + note + warn);
        }
        return true;
    }

    /**
     * Asks the page to redraw the edited draft. The JS guards make this do nothing if the page has
     * no hxEdited.
     */
    private void notifyPageEdited() {
        runOnUiThread(() -> {
            try {
                if (web == null) return;
                web.evaluateJavascript(HxCrop.JS_HX_EDITED, null);
                Log.i(CROP_TAG, "已通知网页 window.hxEdited()");
            } catch (Throwable w) {
                Log.w(CROP_TAG, "通知网页 hxEdited 失败（图还是裁好的那张，只是图区没刷新）", w);
            }
        });
    }

    /**
     * Looks for an image row whose _data equals the path exactly. Returns its content Uri, or null
     * when there is no row or the query fails.
     */
    private Uri mediaUriFor(String path) {
        try (Cursor c = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                return android.content.ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            }
        } catch (Throwable t) {
            Log.w(TAG, "查 MediaStore 失败", t);
        }
        return null;
    }

    /**
     * Walks the saved list newest first, checking the public Downloads folder below API 29 and
     * then a "下载" folder in app-specific storage. The first existing file wins.
     */
    private String findByName() {
        try {
            JSONArray old = new JSONArray(prefs.getString("saved", "[]"));
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.getJSONObject(i);
                // Only entries saved without a location are looked up by name
                if (o.optString("u") != null && !o.optString("u").isEmpty()) continue;
                String n = o.optString("n");
                if (n == null || n.isEmpty()) continue;

                if (Build.VERSION.SDK_INT < 29) {
                    File dl = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), n);
                    if (dl.isFile()) return dl.getAbsolutePath();
                }

                File legacy = new File(new File(getExternalFilesDir(null), "下载"), n);
                if (legacy.isFile()) return legacy.getAbsolutePath();
            }
        } catch (Throwable t) {
            Log.e(TAG, "按名找文件失败", t);
        }
        return null;
    }

    /**
     * Zero means no menu position, as in openSaved.
     */
    private void showSavedList() { showSavedList(0f); }

    /**
     * Reads the list on the calling thread, then builds a bottom-anchored dialog on the UI thread.
     * Each row shows size, pixel size and DPI, then date, format and color, each from MediaStore
     * or a fallback probe. Tapping a row reopens it through openUri.
     */
    private void showSavedList(final float menuBottomCssPx) {
        final List<String> names = new ArrayList<>();
        final List<String> uris = new ArrayList<>();
        try {
            JSONArray old = new JSONArray(prefs.getString("saved", "[]"));
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.getJSONObject(i);
                names.add(o.optString("n"));
                uris.add(o.optString("u"));
            }
        } catch (Throwable t) {
            Log.e(TAG, "读清单失败", t);
        }
        runOnUiThread(() -> {
            if (names.isEmpty()) { toast("还没保存过"); return; }

            float den = getResources().getDisplayMetrics().density;
            // D is the density truncated to an int, so at density 2.75 the 16*D padding is 32 px
            // rather than 44.
            final int D = (int) den;

            // Scale text with the visible size relative to a 360x668 dp reference
            int rw = web != null && web.getWidth() > 0 ? web.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int rh = web != null && web.getHeight() > 0 ? web.getHeight() : getResources().getDisplayMetrics().heightPixels;
            float wDp = rw / den, hDp = rh / den;
            // For a 411x731 dp view, (411/360 + 731/668)/2 ≈ 1.12. The factor is clamped to
            // 1..1.32, so small screens never shrink text below the base size.
            float r = Math.min(1.32f, Math.max(1f, ((wDp / 360f) + (hDp / 668f)) * 0.5f));
            final Dialog d = new Dialog(MainActivity.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(HX_LIST_CARD_BG);
            float radius = HX_LIST_CARD_RADIUS * den;

            // Radii pairs run from top-left clockwise, so only the two top corners are rounded.
            cardBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
            cardBg.setStroke(Math.max(1, (int) (1 * den)), HX_LIST_CARD_STROKE);
            root.setBackground(cardBg);
            root.setClipToPadding(false);

            TextView title = new TextView(MainActivity.this);
            title.setText("我保存的");
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_TITLE_SP * r);
            title.setTextColor(HX_LIST_TITLE_COLOR);
            title.setTypeface(null, Typeface.NORMAL);
            title.setPadding(16 * D, 14 * D, 16 * D, 10 * D);
            root.addView(title);

            View div = new View(MainActivity.this);
            div.setBackgroundColor(HX_LIST_SEP);
            root.addView(div, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, D / 2)));

            LinearLayout list = new LinearLayout(MainActivity.this);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < names.size(); i++) {
                final int idx = i;
                String name = names.get(i);
                String du = uris.get(i);

                String mimeStr = "";
                long size = 0, addedSec = 0;
                int w = 0, h = 0;
                // Any failure leaves the defaults, which show as "—" in the row.
                try (Cursor c = getContentResolver().query(Uri.parse(du),
                        new String[]{MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.WIDTH,
                                MediaStore.MediaColumns.HEIGHT,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.MIME_TYPE},
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        size = c.getLong(0); w = c.getInt(1); h = c.getInt(2);
                        addedSec = c.getLong(3); mimeStr = c.getString(4);
                    }
                } catch (Throwable t) { Log.w(TAG, "读图片信息失败 " + du, t); }

                // Reads only the image header to get its size when MediaStore has none.
                if (w <= 0 || h <= 0) {
                    BitmapFactory.Options probe = new BitmapFactory.Options();
                    probe.inJustDecodeBounds = true;
                    try (InputStream is = getContentResolver().openInputStream(Uri.parse(du))) {
                        BitmapFactory.decodeStream(is, null, probe);
                        w = probe.outWidth; h = probe.outHeight;
                    } catch (Throwable t) { }
                }

                // Falls back to the descriptor length when MediaStore has no size.
                if (size <= 0) {
                    try (android.content.res.AssetFileDescriptor afd =
                            getContentResolver().openAssetFileDescriptor(Uri.parse(du), "r")) {
                        if (afd != null) size = afd.getLength();
                    } catch (Throwable t) { }
                }

                // DPI from the EXIF XResolution, which may be a rational "num/den"
                int dpi = 0;
                try (InputStream is = getContentResolver().openInputStream(Uri.parse(du))) {
                    android.media.ExifInterface ex = new android.media.ExifInterface(is);
                    String xr = ex.getAttribute(android.media.ExifInterface.TAG_X_RESOLUTION);
                    if (xr != null) {
                        int slash = xr.indexOf('/');
                        double num, den2;
                        // "300/1" gives 300 and "72" gives 72. A zero denominator or a parse error
                        // leaves dpi at 0, which shows as "—".
                        if (slash > 0) {
                            num = Double.parseDouble(xr.substring(0, slash));
                            den2 = Double.parseDouble(xr.substring(slash + 1));
                        } else {
                            num = Double.parseDouble(xr); den2 = 1;
                        }
                        if (den2 > 0) dpi = (int) Math.round(num / den2);
                    }
                } catch (Throwable t) { }

                // Only png or tif in the MIME type is named. Everything else, including an empty
                // type, is labelled JPG.
                String format = mimeStr != null && mimeStr.toLowerCase().contains("png") ? "PNG"
                        : (mimeStr != null && mimeStr.toLowerCase().contains("tif") ? "TIFF" : "JPG");
                String color = detectColor(Uri.parse(du));
                // For example 2621440 bytes shows as 2.5 MB.
                String sizeTxt = size > 0 ? String.format(Locale.US, "%.1f MB", size / 1048576.0) : "—";
                String sizeLine = sizeTxt + " · " + (w > 0 && h > 0 ? w + "×" + h : "—")
                        + " · " + (dpi > 0 ? dpi + " DPI" : "—");
                // DATE_ADDED is in seconds, hence the multiplication by 1000 for Date.
                String metaLine = (addedSec > 0
                        ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                              .format(new java.util.Date(addedSec * 1000L))
                        : "—") + " · " + format + " · " + color;

                LinearLayout item = new LinearLayout(MainActivity.this);
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(16 * D, 12 * D, 12 * D, 12 * D);
                item.setMinimumHeight((int) (84 * r * den));
                item.setClickable(true);

                LinearLayout col = new LinearLayout(MainActivity.this);
                col.setOrientation(LinearLayout.VERTICAL);

                TextView nameView = new TextView(MainActivity.this);
                nameView.setText(name);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_TITLE_SP * r);
                nameView.setTextColor(HX_LIST_TITLE_COLOR);
                nameView.setSingleLine(true);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(nameView);

                TextView sizeView = new TextView(MainActivity.this);
                sizeView.setText(sizeLine);
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_BODY_SP * r);
                sizeView.setTextColor(HX_LIST_SUBTITLE_COLOR);
                sizeView.setSingleLine(true); sizeView.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(sizeView);

                TextView metaView = new TextView(MainActivity.this);
                metaView.setText(metaLine);
                metaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_BODY_SP * r);
                metaView.setTextColor(HX_LIST_MUTED_COLOR);
                metaView.setSingleLine(true);
                metaView.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(metaView);
                item.addView(col, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView arrow = new TextView(MainActivity.this);
                arrow.setText("›");
                arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_TITLE_SP * r);
                arrow.setTextColor(HX_LIST_MUTED_COLOR);
                item.addView(arrow);

                android.graphics.drawable.StateListDrawable sd =
                        new android.graphics.drawable.StateListDrawable();
                GradientDrawable press = new GradientDrawable();
                press.setColor(HX_LIST_PRESSED);
                press.setCornerRadius(8 * den);
                sd.addState(new int[]{android.R.attr.state_pressed}, press);
                sd.addState(new int[]{}, new android.graphics.drawable.ColorDrawable(
                        Color.TRANSPARENT));
                item.setBackground(sd);

                // The dialog is dismissed first, then the entry is opened with its stored name as
                // the display hint.
                item.setOnClickListener(v -> {
                    d.dismiss();
                    openUri(uris.get(idx), names.get(idx));
                });
                list.addView(item);

                // Separators go only between rows, never after the last one.
                if (idx < names.size() - 1) {
                    View sep = new View(MainActivity.this);
                    sep.setBackgroundColor(HX_LIST_ROW_SEP);
                    list.addView(sep, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, D / 2)));
                }
            }

            ScrollView sv = new ScrollView(MainActivity.this);
            sv.addView(list);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // With a menu position the list must fit above it; otherwise cap by screen height
            int screenCap = (int) (menuBottomCssPx > 0
                    ? dm.heightPixels - menuBottomCssPx * den - 8 * den
                    : dm.heightPixels * HX_LIST_MAX_HEIGHT_RATIO);
            // The scroll area gets exactly this height. With heightPixels 2400, density 3 and r 1,
            // without a menu it is min(1260, 1632-360) = 1260. With a menu at 500 CSS px,
            // screenCap = 2400-1500-24 = 876, giving 876-360 = 516.
            int maxH = Math.min((int) (420 * r * den),
                    Math.max(1, Math.min((int) (dm.heightPixels * HX_LIST_MAX_HEIGHT_RATIO), screenCap)
                            - (int) (120 * den)));
            root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxH));

            View div2 = new View(MainActivity.this);
            div2.setBackgroundColor(HX_LIST_SEP);
            root.addView(div2, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, D / 2)));
            Button close = new Button(MainActivity.this);
            close.setText("关闭");
            close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HX_LIST_BODY_SP * r);
            close.setTextColor(HX_LIST_BODY_COLOR);
            close.setAllCaps(false);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setColor(HX_LIST_CLOSE_BG);
            closeBg.setCornerRadius(HX_LIST_CLOSE_RADIUS * den);
            closeBg.setStroke(Math.max(1, (int) (1 * den)), HX_LIST_CLOSE_STROKE);
            close.setBackground(closeBg);
            close.setOnClickListener(v -> d.dismiss());
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (38 * den));
            clp.setMargins(0, 10 * D, 14 * D, 12 * D);
            clp.gravity = Gravity.END;
            root.addView(close, clp);

            // The window background is transparent so the rounded card shows, and dimming is
            // turned off so the page stays visible behind it.
            d.setContentView(root);
            Window win = d.getWindow();
            if (win != null) {
                win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                DisplayMetrics m = getResources().getDisplayMetrics();

                int webW = web != null && web.getWidth() > 0 ? web.getWidth() : m.widthPixels;
                float dpW = webW / m.density;

                // Side margin grows from 12dp at 360dp width to about 14.3dp at 414dp
                float widthFactor = 2.33f;
                // At 393 dp, 12 + (33/54)*2.33 ≈ 13.4 dp per side, so the dialog is about 366 dp
                // wide. Widths outside 360..414 are clamped first.
                final float sideMargin = 12f + ((Math.min(Math.max(dpW, 360f), 414f) - 360f) / 54f) * widthFactor;
                int w = (int) ((dpW - sideMargin * 2) * m.density);
                WindowManager.LayoutParams lp = win.getAttributes();
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                // With BOTTOM gravity, y is the distance from the bottom edge. It comes from the
                // menu position when one is given, otherwise 24.5% of the screen height minus 3
                // px.
                lp.y = menuBottomCssPx > 0f
                        ? (int) (menuBottomCssPx * den)
                        : (int) (m.heightPixels * HX_LIST_BOTTOM_INSET_RATIO) - 3;
                lp.dimAmount = 0f;
                win.setAttributes(lp);
                win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                win.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        });
    }

    /**
     * Labels an image grey or colour from a downsampled copy. The sample size doubles until both
     * sides are at most 64, so 4000x3000 gives 64 and about 62x46 px; step = 46/20 = 2. Grey means
     * every sampled pixel has |r-g| and |g-b| at most 10.
     */
    private String detectColor(Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(is, null, o); }
            if (o.outWidth <= 0 || o.outHeight <= 0) return "未知";
            // Decode a small (about 64px) copy and sample a grid of pixels
            int ss = 1;
            while (o.outWidth / ss > 64 || o.outHeight / ss > 64) ss *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = ss;
            Bitmap bmp;
            try (InputStream is = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(is, null, o2); }
            if (bmp == null) return "未知";
            boolean gray = true;
            int step = Math.max(1, Math.min(bmp.getWidth(), bmp.getHeight()) / 20);
            scan: for (int y = 0; y < bmp.getHeight(); y += step)
                for (int x = 0; x < bmp.getWidth(); x += step) {
                    int p = bmp.getPixel(x, y);
                    int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, bl = p & 0xff;
                    if (Math.abs(r - g) > 10 || Math.abs(g - bl) > 10) { gray = false; break scan; }
                }
            bmp.recycle();
            return gray ? "灰度" : "彩色";
        } catch (Throwable t) { return "未知"; }
    }

    /**
     * Prefers the page's own toast(message, isError), with isError set by a regex over failure
     * words in the text; JSONObject.quote makes a valid JS string literal. The system toast is
     * used only when web is null or the call throws, so a page without toast() shows nothing.
     */
    private void toast(final String s) {
        runOnUiThread(() -> {
            try {
                if (web != null) {
                    String js = "try{toast(" + JSONObject.quote(s) + ","
                            + "/出错|失败|打不开|解码|不了/.test(" + JSONObject.quote(s) + "))}catch(e){}";
                    web.evaluateJavascript(js, null);
                    return;
                }
            } catch (Throwable ignore) { }
            Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The camera writes into a cache file through a FileProvider Uri with read and write grants.
     * Any failure answers the waiting input with null.
     */
    private void startCamera() {
        try {
            File dir = new File(getCacheDir(), "shot");
            dir.mkdirs();
            File f = new File(dir, "score_" + System.currentTimeMillis() + ".jpg");
            cameraOut = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraOut);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Throwable t) {
            Log.e(TAG, "打不开相机", t); giveBack(null);
        }
    }
    /**
     * Opens any openable image through a chooser. The result arrives as REQ_GALLERY.
     */
    private void startGallery() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "选一张谱子照片"), REQ_GALLERY);
        } catch (Throwable t) {
            Log.e(TAG, "打不开相册", t); giveBack(null);
        }
    }

    /**
     * Installs a one-time script that reports the pick button (id pickimg, else pick) in device
     * pixels by multiplying CSS values by devicePixelRatio. It reports again after 120 ms, after
     * orientation changes (350 ms) and after resizes (180 ms), and exposes __hxReportPickRect for
     * fresh requests.
     */
    private void injectPickRectShim() {
        if (web == null) return;
        String js = "(function(){try{"
          + "if(window.__hxPickRectDone)return;window.__hxPickRectDone=1;"
          + "function rep(){try{var b=document.getElementById('pickimg')||document.getElementById('pick');"
          + "if(!b)return;var r=b.getBoundingClientRect();var k=(window.devicePixelRatio||1);"
          + "if(window.hxapp&&window.hxapp.pickRect)window.hxapp.pickRect(r.left*k,r.top*k,r.width*k,r.height*k);"
          + "if(window.hxapp&&window.hxapp.ping)window.hxapp.ping('「选图」矩形 CSS='+Math.round(r.left)+','+Math.round(r.top)+' '+Math.round(r.width)+'x'+Math.round(r.height)+' dpr='+k+' innerW='+window.innerWidth);"
          + "}catch(e){}}"
          + "window.__hxReportPickRect=rep;window.reportPickRect=rep;"
          + "if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',"
          + "function(){rep();setTimeout(rep,120)});}else{rep();setTimeout(rep,120)}"
          + "window.addEventListener('orientationchange',function(){setTimeout(rep,350)});"
          + "window.addEventListener('resize',function(){setTimeout(rep,180)});"
          + "}catch(e){}})()";
        web.evaluateJavascript(js, null);
        Log.i(BATCH_TAG, "已注入「选 图」按钮位置的上报 shim（含 CSS px → 设备 px 换算）");
    }

    /**
     * Requests a fresh rectangle, then waits 160 ms so the bridge call can update the pick fields
     * before the menu reads them.
     */
    private void showPickMenu() {
        if (web == null) { giveBack(null); return; }

        // Ask the page for a fresh rectangle, then show the menu shortly after
        try { web.evaluateJavascript("if(window.__hxReportPickRect)window.__hxReportPickRect();", null); }
        catch (Throwable ignore) { }
        web.postDelayed(this::showPickMenuAtRect, 160);
    }

    /**
     * Converts the WebView-relative rectangle to screen coordinates: a WebView at (0,80) and a
     * button at (40,600) gives (40,680). Without a report, zeros are passed and the shim is
     * injected again.
     */
    private void showPickMenuAtRect() {
        if (web == null) { giveBack(null); return; }
        int[] loc = new int[2];
        try { web.getLocationOnScreen(loc); } catch (Throwable ignore) { }
        int x, y, w, h;
        if (pickRectGot) {

            x = loc[0] + Math.round(pickX);
            y = loc[1] + Math.round(pickY);
            w = Math.round(pickW);
            h = Math.round(pickH);
        } else {

            Log.w(BATCH_TAG, "网页还没报来「选 图」按钮的矩形 ⇒ 菜单先弹右下角，同时催一次");
            injectPickRectShim();
            x = 0; y = 0; w = 0; h = 0;
        }
        Log.i(BATCH_TAG, "「选 图」按钮在屏幕上的位置: " + x + "," + y + " " + w + "x" + h);
        HxPick.show(this, web, x, y, w, h, new HxPick.OnPick() {
            @Override public void onSingle() {
                Log.i(BATCH_TAG, "小菜单选了「单选」⇒ 老路：相册选一张 → uCrop → 交回网页");
                startGallery();
            }
            @Override public void onMulti() {
                Log.i(BATCH_TAG, "小菜单选了「多选」⇒ 系统相册多选 → 一张接一张传");
                startBatchPick();
            }
            // Dismissing without a choice answers the input with null so the page is not left
            // waiting.
            @Override public void onDismiss() {
                Log.i(BATCH_TAG, "小菜单没选就关了 ⇒ 把选图那个回调还回空（别卡住网页）");
                giveBack(null);
            }
        });
    }

    /**
     * Refuses while a pick is open or a batch is running. A launch failure clears the flag and
     * answers the input with null.
     */
    private void startBatchPick() {
        if (batchPicking || (batchStream != null && batchStream.running())) {
            toast("正在批量处理，请等这批完成");
            return;
        }
        batchPicking = true;
        try {
            startActivityForResult(HxBatch.pickIntent(this), REQ_BATCH);
        } catch (Throwable t) {
            batchPicking = false;
            Log.e(BATCH_TAG, "打不开多选相册", t);
            toast("这台手机的相册不支持多选，先用「单选」一张一张来吧");
            giveBack(null);
        }
    }

    /**
     * HxBatch.Stream gets the resolver, a page host and the current port. A start() that returns
     * false is reported the same way as a running batch.
     */
    private void startBatch(List<Uri> uris) {
        if (batchStream != null && batchStream.running()) {
            Log.w(BATCH_TAG, "上一批还在跑，这次不接");
            toast("上一批还在跑，等它跑完");
            return;
        }
        batchStream = new HxBatch.Stream(getContentResolver(), hostForWeb(), port, uris);
        if (!batchStream.start()) { toast("上一批还在跑，等它跑完"); return; }
        toast("正在读入 " + uris.size() + " 张…");
    }

    /**
     * Scripts from the batch run on the UI thread. Toasts reuse the activity's page-first toast.
     */
    private HxBatch.Host hostForWeb() {
        return new HxBatch.Host() {
            @Override public void js(final String script) {
                runOnUiThread(() -> {
                    try {
                        if (web == null) return;
                        web.evaluateJavascript(script, null);
                        Log.i(BATCH_TAG, "→ 网页: " + script);
                    } catch (Throwable t) {

                        Log.w(BATCH_TAG, "喊网页失败（不影响这一张，网页那边会等不到）: " + script, t);
                    }
                });
            }
            @Override public void toast(String s) { MainActivity.this.toast(s); }
        };
    }

    /**
     * Answers the pending input at most once; later calls do nothing until a new chooser request
     * sets fileCb again.
     */
    private void giveBack(Uri[] r) {
        if (fileCb != null) { fileCb.onReceiveValue(r); fileCb = null; }
    }

    /**
     * Crops to a JPEG in cache with the write-back state cleared, so the result is handed to the
     * page. If the cropper cannot start, the uncropped source is handed back.
     */
    private void startCrop(Uri src) {
        if (src == null) { giveBack(null); return; }

        clearCropBack();
        try {
            File dir = new File(getCacheDir(), "shot");
            dir.mkdirs();
            File dst = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
            Intent i = HxCrop.intent(this, src, dst, Bitmap.CompressFormat.JPEG, 95);
            Log.i(CROP_TAG, "拉起裁剪界面: " + i.getComponent().flattenToShortString()
                    + "  src=" + src + "  dst=" + dst);
            startActivityForResult(i, UCrop.REQUEST_CROP);
        } catch (Throwable t) {
            Log.e(TAG, "打不开裁剪", t); giveBack(new Uri[]{src});
        }
    }
    /**
     * Routes results by request code: the camera goes to deliverSingle, the gallery pick to the
     * crop screen through startCrop, multi-pick goes to a batch, and crop results are either
     * written back or delivered according to the cropBack fields.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_CAMERA) {
            if (res == RESULT_OK && cameraOut != null) deliverSingle(cameraOut); else giveBack(null);
            return;
        }
        if (req == REQ_GALLERY) {
            Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
            if (u != null) startCrop(u); else giveBack(null);
            return;
        }
        if (req == REQ_BATCH) {
            batchPicking = false;
            // A cancelled pick passes null data, and its list is checked for emptiness below.
            List<Uri> uris = HxBatch.urisFrom(res == RESULT_OK ? data : null);
            Log.i(BATCH_TAG, "多选回来：抽到 " + uris.size() + " 张");

            // The input is answered with null before the batch starts; batch images reach the page
            // through the host's scripts instead.
            giveBack(null);
            if (uris.isEmpty()) { toast("没选图"); return; }
            startBatch(uris);
            return;
        }
        if (req == UCrop.REQUEST_CROP) {
            // Decided by the state set before launch, since the crop result itself does not say
            // where it belongs.
            boolean writeBack = (cropBackFile != null || cropBackUri != null);
            if (res == RESULT_OK && data != null) {
                Uri out = UCrop.getOutput(data);
                if (writeBack) {
                    Log.i(CROP_TAG, "裁剪回来 RESULT_OK，出图: " + out + " → 写回 "
                            + (cropBackFile != null ? cropBackFile.getAbsolutePath()
                                                    : String.valueOf(cropBackUri)));
                    writeCropBackAndTellPage(out);
                    clearCropBack();
                } else {
                    deliverSingle(out);
                }
            } else if (res == UCrop.RESULT_ERROR) {
                Throwable e = data == null ? null : UCrop.getError(data);
                Log.e(CROP_TAG, "裁剪出错，回网页: " + e + "  写回那条路=" + writeBack);
                if (writeBack) { notifyEditCancel(); toast("裁剪出错，文件没动：" + e); clearCropBack(); }
                else giveBack(null);
            } else {
                Log.i(CROP_TAG, "裁剪被取消（返回键/取消），res=" + res + "  写回那条路=" + writeBack + " → 回网页");
                if (writeBack) { notifyEditCancel(); toast("取消裁剪，文件没动"); clearCropBack(); }
                else giveBack(null);
            }
            return;
        }
        if (req == UCrop.RESULT_ERROR) {
            Log.e(TAG, "裁剪出错", UCrop.getError(data));
            giveBack(null);
            return;
        }
        super.onActivityResult(req, res, data);
    }

    private Uri toDeliverable(Uri u) {
        if (u == null) return null;
        if (!"file".equals(u.getScheme())) return u;
        try {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    new File(u.getPath()));
        } catch (Throwable t) {
            Log.w(CROP_TAG, "裁剪结果转 content:// 失败，退回 file://（网页可能读不到）", t);
            return u;
        }
    }

    /**
     * A waiting file input gets the image directly. Without one, for example after takePhoto, the
     * image is uploaded to the local server instead.
     */
    private void deliverSingle(Uri u) {
        if (u == null) {
            Log.w(CROP_TAG, "裁剪结果是空的 ⇒ 回网页（空）");
            giveBack(null);
            return;
        }

        if (fileCb != null) {
            Uri deliver = toDeliverable(u);
            Log.i(CROP_TAG, "裁剪回来 RESULT_OK，出图: " + u + " → 交回网页 <input type=file>: " + deliver);
            giveBack(deliver != null ? new Uri[]{deliver} : null);
            return;
        }
        // No file input waiting: upload to the local server and hand the result to the page
        uploadThenHxPicked(u);
    }

    /**
     * Reads the whole image into memory and uploads it to the local server under a timestamped
     * .jpg name. The returned JSON goes to window.hxPicked; a null reply or any exception shows
     * the same retry toast.
     */
    private void uploadThenHxPicked(final Uri u) {
        Log.i(CROP_TAG, "裁剪结果没有 <input> 在等 ⇒ 原生替网页上传: " + u);
        new Thread(() -> {
            try {
                byte[] bytes;
                try (InputStream in = HxCrop.open(this, u)) {
                    if (in == null) throw new RuntimeException("读不到裁好的那张");
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    HxCrop.copy(in, bo);
                    bytes = bo.toByteArray();
                }
                String name = "IMG_" + System.currentTimeMillis() + ".jpg";
                JSONObject info = HxBatch.upload(port, name, bytes);
                if (info == null) { toast("读图失败，再选一张试试"); return; }
                final String script = "window.hxPicked&&window.hxPicked(" + info.toString() + ")";
                Log.i(CROP_TAG, "原生替网页传好了 → 网页: " + script);
                runOnUiThread(() -> {
                    try {
                        if (web != null) web.evaluateJavascript(script, null);
                    } catch (Throwable t) {

                        Log.w(CROP_TAG, "喊网页 hxPicked 失败", t);
                    }
                });
            } catch (Throwable t) {
                Log.e(CROP_TAG, "原生上传失败", t);
                toast("读图失败，再选一张试试");
            }
        }).start();
    }

    private void copyWww(File dir) throws Exception {
        copyWwwDir("www", dir);
        Log.i(TAG, "网页已拷到 " + dir.getAbsolutePath());
    }
    /**
     * An entry whose own listing is non-empty is treated as a folder and recursed into. Everything
     * else is copied as a file over any earlier copy.
     */
    private void copyWwwDir(String asset, File dir) throws Exception {
        dir.mkdirs();
        String[] names = getAssets().list(asset);
        if (names == null) return;
        for (String n : names) {
            String child = asset + "/" + n; File f = new File(dir, n);
            String[] sub = getAssets().list(child);
            if (sub != null && sub.length > 0) { copyWwwDir(child, f); continue; }
            try (InputStream in = getAssets().open(child);
                 OutputStream o = new FileOutputStream(f)) {
                byte[] buf = new byte[8192]; int n2;
                while ((n2 = in.read(buf)) > 0) o.write(buf, 0, n2);
            }
        }
    }

    /**
     * The back key and onBackPressed both go through handleBack, so the page decides first.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The answer comes back asynchronously as a JSON-encoded string such as "1". Anything without
     * a 1, including null or an error, moves the task to the background instead of finishing the
     * activity.
     */
    private void handleBack() {
        if (web == null) { moveTaskToBack(true); return; }
        // The page handles back itself if window.hxBack() returns true; otherwise go to background
        try {
            web.evaluateJavascript(
                "(function(){try{return (window.hxBack&&window.hxBack())?'1':'0'}catch(e){return '0'}})()",
                v -> {
                    if (v == null || !v.contains("1")) moveTaskToBack(true);
                });
        } catch (Throwable t) {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openPath != null) {
            File f = new File(openPath);
            if (f.isFile() && (f.length() != openSize || f.lastModified() != openMtime)) {
                toast("编辑已写进文件 ✓（" + Math.max(1, f.length()/1024) + " KB）");
            } else {
                if (adoptNewInDownloads(openT0) == null)
                    toast("这套看图器没把编辑存进文件");
            }
            openPath = null;
        }

        if (lastUri != null && lastUri.startsWith("file://")) {
            MediaScannerConnection.scanFile(this,
                    new String[]{Uri.parse(lastUri).getPath()}, null, null);
        }
    }

    /**
     * Looks at images added from two seconds before t0sec, newest first; t0sec 1000 matches
     * date_added ≥ 998. The first one under /Download/ other than openPath is added to the saved
     * list, which also makes it lastUri.
     */
    private Uri adoptNewInDownloads(long t0sec) {
        try (Cursor c = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID,
                             MediaStore.MediaColumns.DATA},
                "date_added>=?",
                new String[]{String.valueOf(Math.max(0, t0sec - 2))},
                "date_added DESC")) {
            while (c != null && c.moveToNext()) {
                String p = c.getString(1);
                if (p == null || p.equals(openPath)) continue;
                if (!p.contains("/Download/")) continue;
                String name = p.substring(p.lastIndexOf('/') + 1);
                rememberSaved(name, "file://" + p);
                toast("看图器另存的编辑版已收进「我保存的」：" + name);
                return Uri.parse("file://" + p);
            }
        } catch (Throwable t) {
            Log.w(TAG, "找看图器另存的新文件失败", t);
        }
        return null;
    }

}
