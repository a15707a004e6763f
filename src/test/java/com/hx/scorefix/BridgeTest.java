/*
 * Each test starts the app afresh through AppHost, calls the page bridge by name as the page
 * would, and checks what comes out: scripts run on the page (kept by the Scripts shadow), the
 * "scorefix" preferences, media store rows, started intents, the clipboard and shared files. Much
 * of the bridge's work ends after other threads finish, so checks poll through AppHost.await or
 * awaitScript, which keep idling the main looper for up to 30 seconds. Any helper that reads a
 * started intent consumes it, so each share or start is read exactly once.
 */
package com.hx.scorefix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The Scripts shadow replaces WebView so that every evaluateJavascript call lands in Scripts.RUN;
 * without it, awaitScript and Scripts.find never match and each wait fails after its 30-second
 * limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class BridgeTest {
    /**
     * Fully opaque ARGB colours; AppHost.image paints the left half of each test image with one
     * and the right half with the other.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    @Test
    public void payAnswersThePageWithTheUnpaidCode() throws Exception {
        AppHost app = AppHost.start();
        // The page gets its answer through a script that calls window.hxPayResult, so the test
        // waits for that exact call text rather than for a return value.
        app.call("payApp", "order");
        AppHost.awaitScript("window.hxPayResult('4000')");
    }

    @Test
    public void saveToPhoneStoresTheDraftInPictures() throws Exception {
        AppHost app = AppHost.start();
        // The draft goes under filesDir/翻新结果 because saveToPhone is given only a bare name, here
        // "a.png", and the saved entry below carries that same name.
        File draft = AppHost.image(new File(app.activity.getFilesDir(), "翻新结果/a.png"), 40, 20, RED, BLUE,
                Bitmap.CompressFormat.PNG);

        app.call("saveToPhone", "a.png");
        AppHost.awaitScript("已存到手机相册");
        // savedCount comes back boxed through reflection, so this compares Integer 1 with the
        // returned Object and passes only if the bridge returns an Integer equal to 1.
        assertEquals(1, app.call("savedCount"));
        // Each saved entry holds "n", the draft's name, and "u", the media store URI; the "last"
        // preference must hold the same URI as the newest entry.
        JSONObject saved = savedList(app).getJSONObject(0);
        assertEquals("a.png", saved.getString("n"));
        assertEquals(saved.getString("u"), app.activity.getSharedPreferences("scorefix", 0).getString("last", null));
        // The DATA column gives the real file path behind the media store row, which must lie
        // under Pictures/示例图文翻新 and keep the draft's name.
        File stored = new File(dataOf(app.activity.getContentResolver(), Uri.parse(saved.getString("u"))));
        assertTrue(stored.getPath(), stored.getPath().endsWith("/Pictures/示例图文翻新/a.png"));
        // Equal bytes show that the draft is copied into the gallery as it is, with no
        // re-encoding.
        assertArrayEquals(Files.readAllBytes(draft.toPath()), Files.readAllBytes(stored.toPath()));

        // A tapped link to /out/ takes the same path.
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(app.web, request(app.url.replace("/m", "/out/a.png"))));
        // Saving a.png a second time adds a second entry, so the saved list keeps duplicate names.
        AppHost.await("the second save", () -> savedList(app).length() == 2);

        // A name the engine lacks ends in the failure toast and changes nothing.
        app.call("saveToPhone", "none.png");
        AppHost.awaitScript("存失败了");
        // The count stays at 2, so a failed save adds no entry.
        assertEquals(2, app.call("savedCount"));
    }

    @Test
    public void exportDiagSharesTheSummary() throws Exception {
        AppHost app = AppHost.start();
        app.call("exportDiag");

        // The summary is written under filesDir/diag; after a single app start both counters read
        // 1.
        File summary = new File(app.activity.getFilesDir(), "diag/诊断汇总.txt");
        String text = new String(Files.readAllBytes(summary.toPath()), "UTF-8");
        assertTrue(text, text.contains("app_start: 1"));
        assertTrue(text, text.contains("startup_ok: 1"));
        // The shared stream must carry the same text as the summary file on disk.
        assertEquals(text, new String(sharedBytes(app), "UTF-8"));
    }

    @Test
    public void exportApkSharesTheInstalledPackage() throws Exception {
        AppHost app = AppHost.start();
        app.call("exportApk");
        // The shared bytes must equal the installed package file at getPackageCodePath.
        assertArrayEquals(Files.readAllBytes(new File(app.activity.getPackageCodePath()).toPath()), sharedBytes(app));
    }

    @Test
    public void copyTextFillsTheClipboard() throws Exception {
        AppHost app = AppHost.start();
        app.call("copyText", "ABC-123");
        ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void externalLinksGoToTheSystem() throws Exception {
        AppHost app = AppHost.start();
        app.call("openExternal", "https://example.com/a");
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        WebViewClient client = shadowOf(app.web).getWebViewClient();
        // A tel: link is handed to the system as well, and shouldOverrideUrlLoading returns true
        // so the WebView does not try to load it.
        assertTrue(client.shouldOverrideUrlLoading(app.web, request("tel:10086")));
        assertEquals("tel:10086", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // Only the engine's own pages load in the WebView, where the bridge is.
        assertFalse(client.shouldOverrideUrlLoading(app.web, request(app.url)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Any URL outside the engine, even plain https, leaves the WebView and starts a view
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(app.web, request("https://example.com/b")));
        assertEquals("https://example.com/b", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void takePhotoUploadsThePhotoAndTellsThePage() throws Exception {
        AppHost app = AppHost.start();
        app.call("takePhoto");
        // The camera intent appears only after some work off the main thread, so the test polls
        // for it instead of reading it right away.
        AppHost.await("the camera", () -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write into a FileProvider URI; the test writes the photo through
        // the content resolver in its place, just as a camera app would.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.hx.scorefix.fileprovider", out.getAuthority());

        // The camera writes its photo there and answers OK.
        File photo = AppHost.image(new File(app.activity.getCacheDir(), "p.jpg"), 64, 48, RED, BLUE,
                Bitmap.CompressFormat.JPEG);
        try (OutputStream os = app.activity.getContentResolver().openOutputStream(out)) {
            os.write(Files.readAllBytes(photo.toPath()));
        }
        // The result carries no data intent, so the app must find the photo only at the
        // EXTRA_OUTPUT URI it chose itself.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String script = AppHost.awaitScript("window.hxPicked(");
        // The JSON payload is cut from the first '{' to the last '}' of the hxPicked call; w and h
        // must match the 64×48 photo, and the named file must be stored among the drafts.
        JSONObject info = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        assertEquals(64, info.getInt("w"));
        assertEquals(48, info.getInt("h"));
        assertFalse(info.getString("id").isEmpty());
        assertTrue(new File(app.activity.getFilesDir(), "翻新结果/" + info.getString("name")).isFile());
    }

    @Test
    public void multiPickUploadsEachImage() throws Exception {
        AppHost app = AppHost.start();
        File cache = app.activity.getCacheDir();
        // Three items are picked: a real PNG, a text file named .jpg, and a PNG named .gif.
        Uri good = app.uriFor(AppHost.image(new File(cache, "good.png"), 30, 20, RED, BLUE, Bitmap.CompressFormat.PNG));
        File text = new File(cache, "bad.jpg");
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));
        // PNG bytes under a name the engine does not take: sent as JPEG.
        File gif = new File(cache, "moving.gif");
        AppHost.image(gif, 16, 8, RED, RED, Bitmap.CompressFormat.PNG);

        // The answer starts as an empty array, not null, so the assertNull below shows that the
        // input really was answered with null.
        AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
        ViewGroup menu = app.pickMenu(answer::set);
        // Menu rows are 单选, a divider and 多选, so child 2 is multi-pick.
        menu.getChildAt(2).performClick();
        IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri("", good);
        clip.addItem(new ClipData.Item(app.uriFor(text)));
        clip.addItem(new ClipData.Item(app.uriFor(gif)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // The batch begins with 3 and ends with 2 and 1 here: the two images whose names appear
        // below, and the text file.
        AppHost.awaitScript("window.hxBatchEnd&&window.hxBatchEnd(2, 1)");
        // In multi-pick the file input gets null; the images reach the page through scripts
        // instead.
        assertNull(answer.get());
        assertTrue(AppHost.Scripts.find("window.hxBatchStart&&window.hxBatchStart(3)") != null);
        assertTrue(AppHost.Scripts.find("\"name\":\"good.png\"") != null);
        assertTrue(AppHost.Scripts.find("\"name\":\"moving.jpg\"") != null);
        byte[] jpeg = Files.readAllBytes(new File(app.activity.getFilesDir(), "翻新结果/moving.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the .gif upload was re-encoded as a JPEG
        // file and renamed moving.jpg.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // An empty pick: the 没选图 toast.
        app.pickMenu(answer::set).getChildAt(2).performClick();
        pick = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled pick with no data is treated as an empty pick.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        AppHost.awaitScript("没选图");
    }

    @Test
    public void backKeyAsksThePageFirst() throws Exception {
        AppHost app = AppHost.start();
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key asks the page first: window.hxBack is evaluated, and the app waits for its
        // answer in the callback.
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("window.hxBack"));
        // evaluateJavascript returns the result as a JSON string, hence the quotes; "1" means the
        // page handled back, so the task stays in front.
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());

        app.activity.onBackPressed();
        // onBackPressed takes the same path; the answer "0" moves the task to the back.
        shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    /**
     * A missing "saved" key reads as an empty list. JSON errors become AssertionError so the
     * method can be used inside BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static JSONArray savedList(AppHost app) {
        try {
            return new JSONArray(app.activity.getSharedPreferences("scorefix", 0).getString("saved", "[]"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String dataOf(ContentResolver cr, Uri item) {
        try (Cursor c = cr.query(item, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A missing row fails here instead of throwing from getString.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The bytes behind the FileProvider stream of the share chooser that was started. */
    private static byte[] sharedBytes(AppHost app) throws Exception {
        // This consumes the next started activity, so it must run once per share and right after
        // it.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.hx.scorefix.fileprovider", stream.getAuthority());
        try (InputStream in = app.activity.getContentResolver().openInputStream(stream)) {
            return in.readAllBytes();
        }
    }

    /**
     * Only the URL differs between calls; the other fields describe a main-frame GET that the user
     * tapped.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
