/*
 * Tests for the crop screen HxUCropActivity, both when it is built directly from HxCrop.intent and
 * when MainActivity starts it for a pick, a draft, the last save or a row of the saved list. Each
 * check looks at the result: the output file's size, pixels and format, the result code, and the
 * scripts or toasts the page gets. The nested Crop helper builds the activity from an intent,
 * idles the main looper until the image is loaded, and exposes the image view and the overlay. Its
 * done and answer methods pass the screen's result back into MainActivity through receiveResult,
 * matching the request that MainActivity started.
 */
package com.hx.scorefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hx.cropbridge.HxCrop;
import com.yalantis.ucrop.HxUCropActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.UCropView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class CropTest {
    /**
     * GREY fills both halves of one test image so that its saved-list row can be checked for 灰度.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int GREY = 0xFF808080;
    /**
     * Chips sit in layout_aspect_ratio in order, so index 1 is the square ratio.
     */
    private static final int SQUARE = 1;   // the 1:1 chip; chip 0 is 原图

    @Test
    public void cropScreenSavesWhatTheBoxShows() throws Exception {
        AppHost app = AppHost.start();
        File src = AppHost.image(new File(app.activity.getCacheDir(), "src.png"), 200, 100, RED, BLUE,
                Bitmap.CompressFormat.PNG);
        File dst = new File(app.activity.getCacheDir(), "out.png");
        // The crop reads the source as a file URI and writes a PNG at quality 95 to dst.
        Crop crop = new Crop(HxCrop.intent(app.activity, Uri.fromFile(src), dst, Bitmap.CompressFormat.PNG, 95));

        // The toolbar and the three tab labels must be hidden on this screen.
        assertEquals(View.GONE, crop.screen.findViewById(R.id.toolbar).getVisibility());
        for (int label : new int[]{R.id.text_view_crop, R.id.text_view_rotate, R.id.text_view_scale}) {
            assertEquals(View.GONE, crop.screen.findViewById(label).getVisibility());
        }
        // Taps while the image is still loading wait for it and make one image.
        Bitmap loaded = crop.image.getViewBitmap();
        crop.image.setImageDrawable(null);
        crop.screen.findViewById(R.id.hx_btn_done).performClick();
        crop.screen.findViewById(R.id.hx_btn_done).performClick();
        crop.image.setImageBitmap(loaded);
        crop.chip(SQUARE);
        // The square chip is tapped after the taps but before output is made, and the output is
        // still square, so the output uses the state at the time the image is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, ShadowLog.getLogsForTag("ScoreFixCrop").stream()
                .filter(l -> l.msg.startsWith("开始出图")).count());
        assertEquals(Activity.RESULT_OK, shadowOf(crop.screen).getResultCode());
        assertEquals(Uri.fromFile(dst), UCrop.getOutput(shadowOf(crop.screen).getResultIntent()));
        // From 200×100 the centred 1:1 box covers source x 50 to 150, giving 100×100; the red/blue
        // edge at source x 100 lands at output x 50, so x 20 is red and x 80 is blue.
        Bitmap out = BitmapFactory.decodeFile(dst.getPath());
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertEquals(RED, out.getPixel(20, 50));
        assertEquals(BLUE, out.getPixel(80, 50));

        // A second tap makes no second image.
        assertTrue(dst.delete());
        // After the first result, further taps on the done button write nothing, which the deleted
        // file shows.
        crop.screen.findViewById(R.id.hx_btn_done).performClick();
        assertFalse(dst.exists());
    }

    @Test
    public void resetUndoesTheCurrentTabsChange() throws Exception {
        AppHost app = AppHost.start();
        File src = AppHost.image(new File(app.activity.getCacheDir(), "src.png"), 200, 100, RED, BLUE,
                Bitmap.CompressFormat.PNG);
        Crop crop = new Crop(HxCrop.intent(app.activity, Uri.fromFile(src),
                new File(app.activity.getCacheDir(), "out.jpg"), Bitmap.CompressFormat.JPEG, 95));
        // Reset undoes only what the current tab changed.
        View reset = crop.screen.findViewById(R.id.hx_btn_reset);

        // A tab click runs the crop screen's listener (select, show the panel) and the app's (hide labels).
        View rotateTab = crop.screen.findViewById(R.id.state_rotate);
        TextView label = crop.screen.findViewById(R.id.text_view_rotate);
        label.setVisibility(View.VISIBLE);
        rotateTab.performClick();
        assertTrue(rotateTab.isSelected());
        assertEquals(View.VISIBLE, crop.screen.findViewById(R.id.layout_rotate_wheel).getVisibility());
        assertEquals(View.GONE, label.getVisibility());

        // On the rotate tab, reset turns the 30° rotation back to 0.
        crop.image.postRotate(30);
        assertEquals(30f, crop.image.getCurrentAngle(), 0.01f);
        reset.performClick();
        assertEquals(0f, crop.image.getCurrentAngle(), 0.01f);

        // The square chip gives a 1:1 box; reset on the ratio tab restores 2:1, the 200×100
        // source's own shape.
        crop.screen.findViewById(R.id.state_aspect_ratio).performClick();
        crop.chip(SQUARE);
        RectF box = crop.overlay.getCropViewRect();
        assertEquals(1f, box.width() / box.height(), 0.01f);
        reset.performClick();
        box = crop.overlay.getCropViewRect();
        assertEquals(2f, box.width() / box.height(), 0.01f);

        crop.screen.findViewById(R.id.state_scale).performClick();
        Matrix zoomed = new Matrix(crop.image.getImageMatrix());
        // The 3× zoom is applied straight to the image matrix, as a pinch would, without going
        // through the screen.
        zoomed.postScale(3f, 3f);
        crop.image.setImageMatrix(zoomed);
        reset.performClick();
        // The reset scale is the smallest one at which the image covers the box: max(box width /
        // 200, box height / 100), and with the 2:1 box both terms are equal.
        float fill = Math.max(box.width() / 200, box.height() / 100);
        assertEquals(fill, crop.image.getCurrentScale(), 0.001f);
        // Mapping the source rectangle through the matrix shows the image centred on the box to
        // within half a pixel.
        RectF shown = new RectF(0, 0, 200, 100);
        crop.image.getImageMatrix().mapRect(shown);
        assertEquals(box.centerX(), shown.centerX(), 0.5f);
        assertEquals(box.centerY(), shown.centerY(), 0.5f);
        // A rotation made before stays.
        crop.image.postRotate(30);
        reset.performClick();
        assertEquals(30f, crop.image.getCurrentAngle(), 0.01f);

        // Back cancels the screen and finishes it.
        crop.screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.screen).getResultCode());
        assertTrue(crop.screen.isFinishing());
    }

    @Test
    public void singlePickIsCroppedIntoTheFileInput() throws Exception {
        AppHost app = AppHost.start();
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        // Child 0 is the 单选 row; the gallery is opened through a chooser.
        app.pickMenu(answer::set).getChildAt(0).performClick();
        IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Uri picked = app.uriFor(AppHost.image(new File(app.activity.getCacheDir(), "g.png"), 120, 60, RED, BLUE,
                Bitmap.CompressFormat.PNG));
        // A 120×60 pick with the square chip must come back as 60×60, delivered to the file input
        // as a content URI.
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Crop crop = Crop.started(app);
        crop.chip(SQUARE);
        crop.done(app);
        Uri[] got = answer.get();
        assertEquals(1, got.length);
        assertEquals("content", got[0].getScheme());
        try (InputStream in = app.activity.getContentResolver().openInputStream(got[0])) {
            Bitmap b = BitmapFactory.decodeStream(in);
            assertEquals(60, b.getWidth());
            assertEquals(60, b.getHeight());
        }

        // Closing the menu without a choice answers the input with null.
        answer.set(new Uri[0]);
        app.pickMenu(answer::set);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertNull(answer.get());
    }

    @Test
    public void openDraftCropsTheDraftInPlace() throws Exception {
        AppHost app = AppHost.start();
        File draft = AppHost.image(new File(app.activity.getFilesDir(), "翻新结果/d.png"), 200, 100, RED, BLUE,
                Bitmap.CompressFormat.PNG);

        // openDraft crops the draft file in place: the 200×100 draft becomes 100×100, and the page
        // gets window.hxEdited.
        app.call("openDraft", "d.png");
        Crop crop = Crop.started(app);
        crop.chip(SQUARE);
        crop.done(app);
        AppHost.awaitScript("window.hxEdited()");
        Bitmap b = BitmapFactory.decodeFile(draft.getPath());
        assertEquals(100, b.getWidth());
        assertEquals(100, b.getHeight());

        app.call("openDraft", "d.png");
        crop = Crop.started(app);
        // Back from the crop screen gives RESULT_CANCELED, which answer forwards, and the page
        // gets window.hxEditCancel.
        crop.screen.onBackPressed();
        crop.answer(app);
        AppHost.awaitScript("window.hxEditCancel()");

        // A name with a path falls back to openLast, which has nothing saved.
        app.call("openDraft", "..%2Fd.png");
        AppHost.awaitScript("还没保存过");
    }

    @Test
    public void openLastCropsTheNewestSave() throws Exception {
        AppHost app = AppHost.start();
        AppHost.image(new File(app.activity.getFilesDir(), "翻新结果/s.png"), 200, 100, RED, BLUE,
                Bitmap.CompressFormat.PNG);
        // saveToPhone records the new media store URI under "last", which openLast crops.
        app.call("saveToPhone", "s.png");
        AppHost.awaitScript("已存到手机相册");

        app.call("openLast");
        Crop crop = Crop.started(app);
        crop.chip(SQUARE);
        crop.done(app);
        // The format comes from the saved name, not from the media store row's number.
        assertFalse(AppHost.awaitScript("已裁好并写回：s.png").contains("未知格式"));
        String last = app.activity.getSharedPreferences("scorefix", 0).getString("last", null);
        // The row's DATA path leads to the saved file, which must still be a PNG and now be
        // 100×100.
        try (Cursor c = app.activity.getContentResolver().query(Uri.parse(last),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            BitmapFactory.Options o = new BitmapFactory.Options();
            Bitmap b = BitmapFactory.decodeFile(c.getString(0), o);
            assertEquals("image/png", o.outMimeType);
            assertEquals(100, b.getWidth());
            assertEquals(100, b.getHeight());
        }
    }

    @Test
    public void savedListShowsEachSaveAndOpensIt() throws Exception {
        AppHost app = AppHost.start();
        File drafts = new File(app.activity.getFilesDir(), "翻新结果");
        // The three drafts are a grey 40×20 PNG, a 64×48 JPEG with an EXIF X resolution of 300/1,
        // and a 32×16 TIFF written on the JVM through ImageIO.
        AppHost.image(new File(drafts, "g.png"), 40, 20, GREY, GREY, Bitmap.CompressFormat.PNG);
        File c = AppHost.image(new File(drafts, "c.jpg"), 64, 48, RED, BLUE, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(c.getPath());
        exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, "300/1");
        exif.saveAttributes();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "tiff", new File(drafts, "t.tif"));
        String[] names = {"g.png", "c.jpg", "t.tif"};
        // Saves run one at a time, each waiting for savedCount to grow, so rows come in a known
        // order; saves is a fresh final copy because a lambda cannot capture i.
        for (int i = 0; i < names.length; i++) {
            app.call("saveToPhone", names[i]);
            int saves = i + 1;
            AppHost.await("save " + saves, () -> {
                try {
                    return (int) app.call("savedCount") == saves;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }

        // The list opens as a dialog after a main-looper idle; every TextView in it is gathered.
        app.call("openSavedAt", 120f);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
        // A PNG with no DPI shows a dash; the JPEG's EXIF gives 300 DPI; each row has a date line
        // of the form yyyy-MM-dd HH:mm with format and colour.
        assertTrue(texts.toString(), texts.contains("0.0 MB · 40×20 · —"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches(date + " · PNG · 灰度")));
        assertTrue(texts.toString(), texts.contains("0.0 MB · 64×48 · 300 DPI"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches(date + " · JPG · 彩色")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches(date + " · TIFF · 未知")));

        // A row tap for a decodable image starts the crop screen with UCrop.REQUEST_CROP.
        row(ShadowDialog.getLatestDialog(), "g.png").performClick();
        assertEquals(UCrop.REQUEST_CROP, shadowOf(app.activity).getNextStartedActivityForResult().requestCode);

        app.call("openSaved");
        shadowOf(Looper.getMainLooper()).idle();
        // The TIFF row shows the 安卓解不了这种格式 toast and starts no crop screen.
        row(ShadowDialog.getLatestDialog(), "t.tif").performClick();
        AppHost.awaitScript("安卓解不了这种格式");
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    /**
     * The views are walked depth-first, each view's text before its children's.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The dialog's row whose title is the name. */
    private static View row(Dialog d, String name) {
        // A row is a clickable LinearLayout whose first text in that walk equals the name; a row
        // with no text at all throws from get(0).
        List<View> rows = new ArrayList<>();
        collectRows(d.getWindow().getDecorView(), rows);
        for (View r : rows) if (texts(r).get(0).equals(name)) return r;
        throw new AssertionError("no row " + name);
    }

    private static void collectRows(View v, List<View> rows) {
        // Nested clickable LinearLayouts are collected too, so each one's first text must differ
        // from the name sought.
        if (v instanceof LinearLayout && v.isClickable()) rows.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectRows(((ViewGroup) v).getChildAt(i), rows);
        }
    }

    /** The crop screen, set up and laid out, as a user sees it. */
    private static final class Crop {
        /**
         * The intent is kept because receiveResult finds the started request by this same intent.
         */
        final Intent intent;
        final HxUCropActivity screen;
        final GestureCropImageView image;
        final OverlayView overlay;

        Crop(Intent intent) {
            this.intent = intent;
            // setup drives create, start and resume; the idle then runs the posted work that loads
            // the image before views are read.
            screen = Robolectric.buildActivity(HxUCropActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            UCropView view = screen.findViewById(R.id.ucrop);
            image = view.getCropImageView();
            overlay = view.getOverlayView();
        }

        /** The crop screen that MainActivity started. */
        static Crop started(AppHost app) {
            // This consumes the next started-for-result intent, which must be the crop request.
            IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(UCrop.REQUEST_CROP, started.requestCode);
            return new Crop(started.intent);
        }

        void chip(int index) {
            ((ViewGroup) screen.findViewById(R.id.layout_aspect_ratio)).getChildAt(index).performClick();
        }

        /** Taps 确定 and hands the result to MainActivity. */
        void done(AppHost app) {
            screen.findViewById(R.id.hx_btn_done).performClick();
            answer(app);
        }

        /**
         * Forwards whatever code and intent the screen set, including RESULT_CANCELED after back.
         */
        void answer(AppHost app) {
            shadowOf(app.activity).receiveResult(intent, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
        }
    }
}
