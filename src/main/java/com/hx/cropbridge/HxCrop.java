/*
 * Builds the intent that opens the crop screen, chooses the output extension and compression
 * format from a file name, and copies a finished crop back to where the image came from. intent()
 * fills UCrop options and points the launch at HxUCropActivity. extFor and formatFor share one
 * mapping, so the written extension and the encoder always agree. writeBack reads the crop output
 * through open() and streams it with copy() into either a plain file or a content URI. Every
 * member is static and no state is kept between calls.
 */
package com.hx.cropbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.yalantis.ucrop.HxUCropActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 裁剪辅助：构造裁剪 Intent、按文件名判定格式、把裁剪产物写回。
 */
public final class HxCrop {

    /**
     * Log tag used by every message in this class.
     */
    public static final String TAG = "ScoreFixCrop";
    // UI 色板（白 / 品牌色 / 墨色）
    private static final int BAR = 0xFFFFFFFF;
    private static final int BRAND = 0xFFF5660C;   // 品牌色
    private static final int INK = 0xFF12151A;   // 图标 / 文字
    // 调用网页侧 window.hxEdited 的脚本
    public static final String JS_HX_EDITED = "try{window.hxEdited&&window.hxEdited()}catch(e){}";

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private HxCrop() {
    }

    /**
     * 构造一个 Intent（启动 HxUCropActivity）。
     */
    public static Intent intent(Activity host, Uri src, File dst,
                                 Bitmap.CompressFormat fmt, int quality) {
        // Free-style cropping lets the frame take any aspect ratio; the format and quality passed
        // in decide how the crop is encoded into dst.
        UCrop.Options opt = new UCrop.Options();
        opt.setToolbarTitle("");
        opt.setHideBottomControls(false);
        opt.setShowCropGrid(true);
        opt.setFreeStyleCropEnabled(true);
        opt.setCompressionFormat(fmt);
        opt.setCompressionQuality(quality);
        // 白底 / 深色图标 / 品牌色控件。
        opt.setToolbarColor(BAR);
        opt.setStatusBarColor(BAR);
        opt.setToolbarWidgetColor(INK);
        opt.setActiveControlsWidgetColor(BRAND);
        // UCrop puts the source, destination and options into the extras; setClass must come after
        // getIntent so the same extras start HxUCropActivity rather than the library's own
        // activity.
        Intent i = UCrop.of(src, Uri.fromFile(dst)).withOptions(opt).getIntent(host);
        i.setClass(host, HxUCropActivity.class);
        return i;
    }

    // ─────── 命名 / 格式判定 ────────
    public static String extFor(String name) {
        // A null name becomes empty and falls through to ".jpg". Lowercasing with Locale.ROOT
        // keeps matching the same on every device locale, e.g. "Scan.TIFF" gives ".png" and
        // "photo.heic" gives ".jpg".
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return ".png";
        // TIFF, WebP and BMP sources are saved as lossless PNG instead of JPEG.
        if (n.endsWith(".tif") || n.endsWith(".tiff") || n.endsWith(".webp") || n.endsWith(".bmp"))
            return ".png";
        return ".jpg";
    }

    public static Bitmap.CompressFormat formatFor(String name) {
        // Built on extFor, so PNG is chosen exactly when the extension is ".png"; any other name,
        // including null, gets JPEG.
        return ".png".equals(extFor(name)) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /** 能否按原扩展名直接编码写回（PNG / JPG / JPEG）。 */
    public static boolean encodableInPlace(String name) {
        // Unlike extFor, ".jpeg" counts here; a null name gives false.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /** TIFF 视为不可解码。 */
    public static boolean decodable(String name) {
        // Only a TIF/TIFF suffix gives false, so null and names without an extension count as
        // decodable.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return !n.endsWith(".tif") && !n.endsWith(".tiff");
    }

    /**
     * 把裁剪产物（src）写回：file 非空则直写该文件，否则经 openOutputStream 写回 mediaUri。
     */
    public static boolean writeBack(Context ctx, Uri src, File file, Uri mediaUri) {
        // A source and at least one target are required; when both targets are given, the file
        // wins.
        if (src == null) return false;
        if (file == null && mediaUri == null) return false;
        InputStream is = null;
        try {
            is = open(ctx, src);
            // A null stream here covers a content provider that returns null.
            if (is == null) {
                Log.e(TAG, "写回失败：读不到裁好的那张 " + src);
                return false;
            }
            if (file != null) {
                File dir = file.getParentFile();
                // The mkdirs result is not checked; if it fails, FileOutputStream throws and the
                // catch below returns false.
                if (dir != null && !dir.isDirectory()) dir.mkdirs();
                // The file is overwritten from the start and closed before its length is logged.
                try (OutputStream os = new FileOutputStream(file)) {
                    copy(is, os);
                }
                Log.i(TAG, "已写回文件: " + file.getAbsolutePath() + " (" + file.length() + " 字节)");
                return true;
            }
            // Mode "wt" truncates, so a crop smaller than the old image leaves none of its
            // trailing bytes behind.
            try (OutputStream os = ctx.getContentResolver().openOutputStream(mediaUri, "wt")) {
                if (os == null) {
                    Log.e(TAG, "写回失败：openOutputStream 给了 null → " + mediaUri);
                    return false;
                }
                copy(is, os);
            }
            Log.i(TAG, "已写回媒体库: " + mediaUri);
            return true;
        } catch (Throwable t) {
            // Any Throwable, errors included, ends as false plus a log line.
            Log.e(TAG, "写回失败: " + file + " / " + mediaUri, t);
            return false;
        } finally {
            // Runs on every path after open(), so the input is always closed; close failures are
            // ignored.
            if (is != null) try { is.close(); } catch (Throwable ig) {}
        }
    }

    public static InputStream open(Context ctx, Uri src) throws Exception {
        if (src == null) return null;
        if ("file".equals(src.getScheme())) {
            return new FileInputStream(new File(src.getPath()));
        }
        return ctx.getContentResolver().openInputStream(src);
    }

    public static void copy(InputStream is, OutputStream os) throws Exception {
        // Copies in 64 KB chunks until read reports end of stream, then flushes so buffered bytes
        // reach the target before the caller closes it.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        os.flush();
    }
}
