/*
 * Records diagnostic events as one JSON object per line, appended to a log under the app's private
 * files directory, and turns that log into a shareable text summary. init, startupOk and
 * startupFail all go through event, which stamps each record with time, app version and device
 * fields. share reads the whole log back, counts events per name, keeps the last 80 rows, writes a
 * summary file and hands it to the system share sheet through FileProvider. shareApk uses the same
 * share path to send a copy of the installed APK. Every entry point catches Throwable, so failures
 * are logged or shown as a toast instead of reaching callers.
 */
package com.hx.scorefix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 轻量诊断埋点：事件追加到 files/diag/events.jsonl（每行一条 JSON），
 * "导出诊断汇总" 将事件流 + 设备信息合成一份 txt 交给系统分享面板。
 * 全部本地；任何异常吞掉，不影响主流程。
 */
final class Diag {
    private static final String TAG = "ScoreFixDiag";
    private static final String DIAG_DIR = "diag";
    private static final String EVENT_FILE = "events.jsonl";
    private static final String PREF = "diag";
    private static final String KEY_FIRST_LAUNCH_DONE = "first_launch_done";
    /**
     * Serialises appends within this process, so two threads cannot interleave the bytes of
     * different records in the log.
     */
    private static final Object LOCK = new Object();

    private Diag() {}

    /** 应用启动时调一次：记 app_start；首次记 install_first_launch */
    static void init(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The flag is saved before the first-launch event is written, so install_first_launch
            // is logged only while the flag is unset. It comes before app_start, so a fresh log
            // begins with those two records in that order.
            if (!sp.getBoolean(KEY_FIRST_LAUNCH_DONE, false)) {
                sp.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, true).apply();
                event(ctx, "install_first_launch", "");
            }
            event(ctx, "app_start", "");
        } catch (Throwable t) {
            Log.w(TAG, "init fail", t);
        }
    }

    static void startupOk(Context ctx, String detail) {
        event(ctx, "startup_ok", detail == null ? "" : detail);
    }

    static void startupFail(Context ctx, String stage, String detail) {
        // Null parts become empty strings and the separator is always kept: startupFail(ctx, null,
        // "x") records the detail " | x".
        event(ctx, "startup_fail", (stage == null ? "" : stage) + " | " + (detail == null ? "" : detail));
    }

    static void event(Context ctx, String code, String detail) {
        // The whole build-and-write of a record runs under LOCK, and any failure drops only that
        // one record.
        synchronized (LOCK) {
            try {
                File dir = new File(ctx.getFilesDir(), DIAG_DIR);
                // If the directory neither exists nor can be created, the event is silently
                // dropped.
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                File f = new File(dir, EVENT_FILE);
                JSONObject o = new JSONObject();
                // Locale.US keeps the digits ASCII whatever the device locale is. The timestamp is
                // device local time to the second, with no zone.
                o.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                o.put("event", code);
                o.put("detail", detail == null ? "" : detail);
                String ver = ""; int vc = 0;
                // A failed lookup leaves versionName "" and versionCode 0, which share treats as
                // unknown and tries to fill from other records.
                try {
                    PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    ver = pi.versionName == null ? "" : pi.versionName;
                    vc = pi.versionCode;
                } catch (Throwable ignore) {}
                o.put("versionName", ver);
                o.put("versionCode", vc);
                o.put("model", Build.MODEL == null ? "" : Build.MODEL);
                o.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
                o.put("sdk", Build.VERSION.SDK_INT);
                String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                        ? Build.SUPPORTED_ABIS[0] : "";
                o.put("abi", abi);
                // JSONObject.toString escapes newlines inside values, so each record stays on
                // exactly one line, which the line-by-line reader in share relies on.
                String line = o.toString() + "\n";
                // Append mode keeps earlier records, so the file grows with every event.
                try (FileOutputStream out = new FileOutputStream(f, true)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable t) {
                Log.w(TAG, "event " + code + " fail", t);
            }
        }
    }

    /** 导出诊断汇总：合成 txt 后调系统分享 */
    static void share(Context ctx) {
        try {
            Toast.makeText(ctx, "正在生成诊断汇总…", Toast.LENGTH_SHORT).show();
            File dir = new File(ctx.getFilesDir(), DIAG_DIR);
            File f = new File(dir, EVENT_FILE);
            // If no log exists yet, writing an export_empty event creates it, so the summary shows
            // at least that record. If that write also fails, the placeholders below are printed
            // instead.
            if (!f.isFile()) event(ctx, "export_empty", "");
            Map<String, Integer> counts = new LinkedHashMap<>();
            List<String[]> tail = new ArrayList<>();
            // Device and version values come from the live build first. Any that are empty, or a
            // versionCode of 0, are filled from the first non-empty value found in the log
            // records.
            String model = Build.MODEL == null ? "" : Build.MODEL;
            String manu = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String ver = ""; int vc = 0;
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                ver = pi.versionName == null ? "" : pi.versionName;
                vc = pi.versionCode;
            } catch (Throwable ignore) {}
            if (f.isFile()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8))) {
                    String ln;
                    while ((ln = br.readLine()) != null) {
                        // Blank lines are skipped before parsing.
                        if (ln.trim().isEmpty()) continue;
                        // Each line is parsed inside its own try, so a malformed line is skipped
                        // without stopping the rest. A missing event name becomes "?" and other
                        // missing fields become "".
                        try {
                            JSONObject o = new JSONObject(ln);
                            String ev = o.optString("event", "?");
                            // counts is a LinkedHashMap, so the statistics list event names in
                            // order of first appearance: lines app_start, startup_ok, app_start
                            // give "app_start: 2" then "startup_ok: 1".
                            counts.put(ev, counts.containsKey(ev) ? counts.get(ev) + 1 : 1);
                            if (model.isEmpty()) model = o.optString("model", "");
                            if (manu.isEmpty()) manu = o.optString("manufacturer", "");
                            if (ver.isEmpty()) ver = o.optString("versionName", "");
                            if (vc == 0) vc = o.optInt("versionCode", 0);
                            tail.add(new String[]{o.optString("ts", ""), ev, o.optString("detail", "")});
                        } catch (Throwable ignore) {}
                    }
                }
            }
            // Only the last 80 parsed rows are printed. With 200 rows, start is 120 and rows
            // 120..199 are listed; with 30 rows, start is 0 and all are listed.
            int start = Math.max(0, tail.size() - 80);
            StringBuilder sb = new StringBuilder();
            sb.append("示例君图文翻新 · 诊断汇总\n");
            sb.append("导出时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n\n");
            sb.append("App: ").append(ver).append(" (").append(vc).append(")\n");
            sb.append("机型: ").append(manu).append(' ').append(model).append('\n');
            sb.append("系统: Android ").append(Build.VERSION.RELEASE).append(" / SDK ").append(Build.VERSION.SDK_INT).append('\n');
            sb.append("ABI: ").append((Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "").append("\n\n");
            sb.append("事件统计:\n");
            if (counts.isEmpty()) sb.append("  （暂无记录）\n");
            else for (Map.Entry<String, Integer> e : counts.entrySet())
                sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            sb.append("\n最近事件（最多 80 条）:\n");
            if (tail.isEmpty()) sb.append("  （暂无明细）\n");
            else for (int i = start; i < tail.size(); i++) {
                String[] r = tail.get(i);
                sb.append(r[0]).append(" | ").append(r[1]);
                // An empty detail is left off, so the row reads "ts | event".
                if (!r[2].isEmpty()) sb.append(" | ").append(r[2]);
                sb.append('\n');
            }
            // The summary is rewritten in the diag directory on each export, so only the latest
            // one exists there.
            File out = new File(dir, "诊断汇总.txt");
            try (FileOutputStream fos = new FileOutputStream(out, false)) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // such provider is registered or its paths don't cover the file, which lands in the
            // catch and shows the failure toast.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", out);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, "示例君诊断汇总");
            // The read grant lets the chosen receiver open the content URI, and NEW_TASK lets
            // startActivity work when ctx is not an Activity.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Toast.makeText(ctx, "已生成诊断汇总，请选择微信发送", Toast.LENGTH_LONG).show();
            ctx.startActivity(Intent.createChooser(i, "导出诊断汇总"));
        } catch (Throwable t) {
            Log.w(TAG, "share fail", t);
            // Showing the toast is guarded too, so a failure there cannot escape share.
            try { Toast.makeText(ctx, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
        }
    }

    /**
     * 分享安装包 APK：复制当前安装的 APK 到 files/share 目录，走 FileProvider 交给系统分享面板。
     */
    static void shareApk(Context ctx) {
        try {
            Toast.makeText(ctx, "正在准备安装包…", Toast.LENGTH_SHORT).show();
            // The installed APK is copied into files/share so FileProvider can serve it from the
            // app's own directory.
            File src = new File(ctx.getPackageCodePath());
            String ver = "app";
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // A null versionName or a failed lookup leaves "app", which then appears in the
                // file name, subject and chooser title.
                ver = pi.versionName == null ? "app" : pi.versionName;
            } catch (Throwable ignore) {}
            File dir = new File(ctx.getFilesDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new RuntimeException("建临时目录失败");
            // The copy overwrites an earlier file with the same name; files for other version
            // names remain.
            File dst = new File(dir, "示例君-v" + ver + ".apk");
            try (FileInputStream in = new FileInputStream(src);
                 FileOutputStream outf = new FileOutputStream(dst, false)) {
                // The copy runs in 1 << 18 = 262144-byte chunks until read returns no bytes.
                byte[] buf = new byte[1 << 18];
                int n;
                while ((n = in.read(buf)) > 0) outf.write(buf, 0, n);
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", dst);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("application/vnd.android.package-archive");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, "示例君图文翻新 v" + ver + " 安装包");
            i.putExtra(Intent.EXTRA_TEXT, "示例君图文翻新 Android 安装包（v" + ver + "），适用于 Android 7.0 及以上。");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(i, "分享「示例君图文翻新」安装包 v" + ver));
        } catch (Throwable t) {
            Log.w(TAG, "share apk fail", t);
            try { Toast.makeText(ctx, "分享安装包失败：" + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
        }
    }
}
