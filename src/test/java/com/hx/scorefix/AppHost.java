package com.hx.scorefix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The set-up that the start (AppStart) and the tests share: the device's media store is there,
 * MainActivity starts and its engine comes up, and the WebView's part is played: the page is
 * reported loaded, and the bridge is called as the page would call it.
 */
final class AppHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final String url;

    private AppHost() throws Exception {
        Scripts.RUN.clear();
        // FileProvider keeps its roots for the process; each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        await("the page's URL", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http://"));
        url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static AppHost start() throws Exception {
        return new AppHost();
    }

    /** Calls the bridge window.hxapp as the page does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("hxapp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the condition holds; work on other threads goes on meanwhile. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a script, run on the page, that contains the text; returns it. */
    static String awaitScript(String text) {
        await("a script with " + text, () -> Scripts.find(text) != null);
        return Scripts.find(text);
    }

    /**
     * Taps the page's file input: the pick menu comes up, and its rows (单选, a divider, 多选)
     * are returned. The input's answer goes to the callback.
     */
    ViewGroup pickMenu(ValueCallback<Uri[]> answer) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answer, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ViewGroup) menu.getContentView();
    }

    Uri uriFor(File f) {
        return FileProvider.getUriForFile(activity, "com.hx.scorefix.fileprovider", f);
    }

    /** Writes a w x h image whose left half is one colour and right half another. */
    static File image(File f, int w, int h, int left, int right, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) b.setPixel(x, y, x < w / 2 ? left : right);
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(format, 100, out);
        }
        return f;
    }

    /** The WebView's shadow, keeping every script that the app runs on the page. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> RUN = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            RUN.add(script);
            super.evaluateJavascript(script, callback);
        }

        static String find(String text) {
            for (String s : RUN) if (s.contains(text)) return s;
            return null;
        }
    }
}
