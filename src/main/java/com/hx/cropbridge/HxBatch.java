package com.hx.cropbridge;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 批量导入：一次多选最多 30 张，{@link Stream} 把「读一张 → POST /api/upload → 交给网页排队」串成 1 条
 * 后台流水线，内存里一次只握着一张原图。
 *
 * 读文件/原图格式转换/HTTP 上传/拼 JS 都是纯工具，无 Activity 依赖。
 * 回调：
 *   · JS (含 window.hxBatch* 推送) → {@link Host#js}
 *   · Toast (总数到顶/全失败)     → {@link Host#toast}
 */
public final class HxBatch {
    private HxBatch() {}
    public static final String TAG = "ScoreFixBatch";
    /** 一批最多处理的张数，超出的不读。 */
    public static final int MAX_COUNT = 30;

    /** 服务端认的扩展名：命中则 byte 原样 POST，否则解码重新编码 JPEG 再传。 */
    private static final String[] ALLOWED = {
            ".jpg", ".jpeg", ".png", ".bmp", ".tif", ".tiff", ".webp",
    };
    /**
     * 同一时刻只允许一批在跑。
     */
    private static final AtomicBoolean ANY_RUNNING = new AtomicBoolean(false);

    /** 构造 Intent：API 33+ 走系统照片选择器 PICK_IMAGES（直接可多选 30），旧机走 OPEN_DOCUMENT 多选模式。 */
    public static Intent pickIntent(Context ctx) {
        // API 33 is the level that introduced ACTION_PICK_IMAGES and EXTRA_PICK_IMAGES_MAX; older
        // devices go straight to the OPEN_DOCUMENT branch.
        if (Build.VERSION.SDK_INT >= 33) {
            Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            i.setType("image/*");
            i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MAX_COUNT);
            // 找不到能处理的 Activity 就退回 OPEN_DOCUMENT。
            if (i.resolveActivity(ctx.getPackageManager()) != null) {
                Log.i(TAG, "多选：用系统照片选择器（ACTION_PICK_IMAGES，最多 " + MAX_COUNT + " 张）");
                return i;
            }
            Log.w(TAG, "这台机器没有系统照片选择器 ⇒ 退回文件选择器的多选模式");
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Log.i(TAG, "多选：用文件选择器的多选模式（ACTION_OPEN_DOCUMENT + ALLOW_MULTIPLE）");
        return i;
    }

    /** 从 onActivityResult 的 data 里把每条 content URI 拿出来（优先走 ClipData.Item.uri，fallback data）。 */
    public static List<Uri> urisFrom(Intent data) {
        List<Uri> out = new ArrayList<>();
        if (data == null) return out;
        ClipData cd = data.getClipData();
        if (cd != null) {
            for (int i = 0; i < cd.getItemCount(); i++) {
                // A null ClipData item, or one without a URI, is skipped rather than added as
                // null.
                Uri u = cd.getItemAt(i) == null ? null : cd.getItemAt(i).getUri();
                if (u != null) out.add(u);
            }
        }
        // getData is consulted only when ClipData yielded nothing, so a single-pick result still
        // gives one URI without duplicating a multi-pick entry.
        if (out.isEmpty() && data.getData() != null) out.add(data.getData());
        return out;
    }

    /** 读第 idx 张原图到内存；服务端不认的格式（非 ALLOWED）转成 JPEG q=95 再传过去。 */
    public static Item load(ContentResolver cr, Uri u, int idx) throws Exception {
        // Both an unopenable URI (null) and an empty file throw, so the Stream loop counts them as
        // failures.
        byte[] src = readAll(cr, u);
        if (src == null || src.length == 0) throw new IOException("读出来是空的");
        // The display name may carry path segments, so only the last one is kept. Without a name,
        // index 4 becomes e.g. IMG_B<millis>_4.jpg.
        String name = shortName(displayName(cr, u));
        if (name == null || name.isEmpty()) name = "IMG_B" + System.currentTimeMillis() + "_" + idx + ".jpg";
        // extOf lower-cases the extension and returns "" when there is no dot, so a name without a
        // dot is always re-encoded. Example: scan.HEIC gives .heic, which is not in ALLOWED, so it
        // is decoded, compressed at quality 95 and renamed scan.jpg.
        if (!allowed(extOf(name))) {
            Bitmap bmp = decode(src);
            if (bmp == null) throw new IOException("这种格式读不出来（" + extOf(name) + "）");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            // Recycling right after compress releases the decoded pixels before the next image is
            // loaded.
            bmp.recycle();
            src = bos.toByteArray();
            name = stemOf(name) + ".jpg";
            Log.i(TAG, "第 " + (idx + 1) + " 张原来不是服务端认的格式 ⇒ 转成 JPEG 再传: " + name);
        }
        return new Item(u, name, src);
    }

    /** 读完整个 InputStream 到 byte[]；打不开时返回 null。 */
    public static byte[] readAll(ContentResolver cr, Uri u) throws Exception {
        InputStream in = cr.openInputStream(u);
        if (in == null) return null;
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[64 * 1024];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        }
    }

    private static String displayName(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Returns null when the query fails, yields no row, or the column is null; load then
            // falls back to a timestamp name.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Throwable t) {
            Log.w(TAG, "问文件名失败（不影响，会用时间戳起名）: " + u, t);
        }
        return null;
    }

    private static String shortName(String n) {
        if (n == null) return null;
        // Backslashes are normalised first so either separator style splits correctly.
        n = n.replace('\\', '/');
        int s = n.lastIndexOf('/');
        return s >= 0 ? n.substring(s + 1) : n;
    }

    private static String extOf(String n) {
        if (n == null) return "";
        int d = n.lastIndexOf('.');
        // The extension includes the dot and is lower-cased with Locale.ROOT, so matching against
        // ALLOWED does not change with the device language.
        return d >= 0 ? n.substring(d).toLowerCase(Locale.ROOT) : "";
    }

    private static String stemOf(String n) {
        int d = n == null ? -1 : n.lastIndexOf('.');
        // d > 0 keeps a leading-dot name whole, so ".hidden" stays ".hidden". A null name gives
        // "IMG".
        return d > 0 ? n.substring(0, d) : (n == null ? "IMG" : n);
    }

    private static boolean allowed(String ext) {
        for (String a : ALLOWED) if (a.equals(ext)) return true;
        return false;
    }

    private static Bitmap decode(byte[] data) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The bounds-only pass reads the dimensions without allocating pixels; non-positive
            // sizes mean the data is not a decodable image.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
            int MAX = 2400;
            int scale = 1;
            while (opt.outWidth / scale > MAX || opt.outHeight / scale > MAX) scale *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        } catch (Throwable t) {
            Log.w(TAG, "转 JPEG 时解图失败", t);
            return null;
        }
    }

    /** 把原图 POST 到本机 /api/upload?name=...；返回服务端的 JSON，失败或没有 id 时返回 null。 */
    public static JSONObject upload(int port, String name, byte[] blob) {
        if (blob == null || blob.length == 0) return null;
        HttpURLConnection c = null;
        try {
            String n = name == null ? "photo.jpg" : name;
            // URLEncoder turns spaces into '+', which is swapped for %20 in the query. "my
            // photo.jpg" becomes my%20photo.jpg.
            String q = URLEncoder.encode(n, "UTF-8").replace("+", "%20");
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/upload?name=" + q).openConnection();
            c.setConnectTimeout(10_000);
            // 大图处理耗时长，读超时放宽到 3 分钟。
            c.setReadTimeout(180_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length and lets the connection write the body
            // without buffering another copy of it.
            c.setFixedLengthStreamingMode(blob.length);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = c.getOutputStream()) { os.write(blob); }
            int code = c.getResponseCode();
            // On a non-200 status the error stream is read instead, so the server's message still
            // reaches the log.
            String body = readText(code == 200 ? c.getInputStream() : c.getErrorStream());
            Log.i(TAG, "上传 " + name + "（" + (blob.length / 1024) + " KB）HTTP " + code + " → " + body);
            if (code != 200) return null;
            JSONObject j = new JSONObject(body);
            // A reply counts as success only if it has no "error" key and has a non-empty "id". A
            // body that is not JSON, such as the "" from readText, throws and is caught below as
            // null.
            if (j.has("error") || j.optString("id").isEmpty()) return null;
            return j;
        } catch (Throwable e) {
            Log.e(TAG, "上传失败: " + name, e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns "" for a null stream or any read failure instead of throwing.
     */
    private static String readText(InputStream is) {
        if (is == null) return "";
        try (InputStream in = is) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    /** 宿主回调：由流水线的后台线程调用。 */
    public interface Host {
        /** 跑一段网页 JS（含 window.hxBatch* 推进网页排队）。 */
        void js(String code);
        /** 短 toast 给用户看的错误。 */
        void toast(String msg);
    }

    /**
     * 流水线。read → upload → notify：每读完一张就 POST 上去并交给网页排队，
     * 不用等所有原图读完再开始。
     *
     * 内存：每张 byte[] 上传完就不再持有，不会把一批原图一次性全读到内存里。
     *
     *  并发：整个类同一时刻只允许一个 Stream.run() 跑（{@link #ANY_RUNNING} CAS），
     *  第二条会直接被拒。
     */
    public static final class Stream {
        private final ContentResolver cr;
        private final Host host;
        private final int port;
        private final List<Uri> items;
        private final int total;
        /**
         * volatile so running() called from another thread sees the value the pipeline thread
         * sets. The counters below are touched only by the pipeline thread.
         */
        private volatile boolean running;
        private int sent, fail, dropped;
        private boolean startSent;

        public Stream(ContentResolver cr, Host host, int port, List<Uri> items) {
            this.cr = cr; this.host = host; this.port = port;
            // A null list becomes empty, so start() returns false for it.
            this.items = items == null ? new ArrayList<>() : items;
            this.total = this.items.size();
        }

        public boolean running() { return running; }
        public int total() { return total; }

        /** 起后台线程跑流水线。返回 false 说明挂不上（list 空 / 已有一条在跑）。 */
        public boolean start() {
            if (items.isEmpty()) return false;
            // The compare-and-set claims the class-wide slot atomically; a second Stream fails
            // here until the first run's finally resets it.
            if (!ANY_RUNNING.compareAndSet(false, true)) {
                Log.w(TAG, "批量：上一批还没走完，这批不接");
                return false;
            }
            // running is set before the thread starts, so running() is already true when start()
            // returns true.
            running = true;
            Log.i(TAG, "批量：流水线开始，共 " + total + " 张（读一张传一张，不等网页翻完）");
            new Thread(this::run, "hx-batch").start();
            return true;
        }

        private void run() {
            try {
                for (int i = 0; i < items.size(); i++) {
                    // The cap counts successful uploads, not attempts, so failed files do not use
                    // up slots. Example: 35 URIs that all succeed reach sent = 30 at i = 30, and
                    // the remaining 5 are added to both fail and dropped.
                    if (sent >= MAX_COUNT) {
                        int restWontRead = items.size() - i;
                        fail += restWontRead; dropped += restWontRead;
                        Log.w(TAG, "批量：张数到顶（" + MAX_COUNT + "），剩下 " + restWontRead + " 张没读");
                        break;
                    }
                    Uri u = items.get(i);
                    try {
                        Item it = HxBatch.load(cr, u, i);
                        JSONObject j = HxBatch.upload(port, it.name, it.data);
                        if (j == null) {
                            fail++;
                            Log.w(TAG, "批量：第 " + (i + 1) + " 张没传上去，跳过");
                            continue;
                        }
                        // The start call is sent lazily on the first success. It carries total,
                        // the full URI count, including any that are later dropped.
                        if (!startSent) {
                            startSent = true;
                            host.js("window.hxBatchStart&&window.hxBatchStart(" + total + ")");
                        }
                        // If the server's reply lacks a name, the local file name is filled in so
                        // the page always receives one.
                        if (j.optString("name").isEmpty()) j.put("name", it.name);
                        sent++;
                        Log.i(TAG, "批量：第 " + sent + " 张已交给网页（"
                                + j.optInt("w") + "×" + j.optInt("h") + "，" + it.name + "）");
                        host.js("window.hxBatchOne&&window.hxBatchOne(" + j.toString() + ")");
                    } catch (Throwable t) {
                        fail++;
                        Log.e(TAG, "批量：第 " + (i + 1) + " 张读不出来，跳过（" + u + "）", t);
                    }
                }
            } finally {
                // The finally block runs even after an unexpected error. It releases the class
                // flag before the host callbacks, so a new batch can start while they run.
                running = false;
                ANY_RUNNING.set(false);
                if (dropped > 0) host.toast("一次最多 " + MAX_COUNT + " 张，多出来的 " + dropped + " 张没处理");
                // The end call is paired with the start call: it is sent only when the start went
                // out, otherwise the user gets a toast instead.
                if (!startSent) {
                    Log.w(TAG, "批量：一张都没读出来/没传上去（网页连 Start 都没收到，不喊 End）");
                    host.toast("这批图一张都没读出来");
                } else {
                    Log.i(TAG, "批量：流水线收尾，交给网页 " + sent + " 张，失败 " + fail + " 张");
                    host.js("window.hxBatchEnd&&window.hxBatchEnd(" + sent + ", " + fail + ")");
                }
            }
        }
    }

    /**
     * One loaded image: its source URI, the final upload name (possibly renamed to .jpg), and the
     * bytes to POST.
     */
    public static final class Item {
        public final Uri uri;
        public final String name;
        public final byte[] data;
        Item(Uri u, String n, byte[] d) { uri = u; name = n; data = d; }
    }
}
