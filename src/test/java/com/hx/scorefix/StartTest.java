/*
 * Checks app startup under Robolectric with two tests. A normal start must serve the engine's page
 * over loopback HTTP and record its startup in the diagnostic files. A start whose page copy fails
 * must put an error page into the WebView as data and load no URL at all.
 */
package com.hx.scorefix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheEnginesPage() throws Exception {
        AppHost app = AppHost.start();

        assertTrue(app.url, app.url.matches("http://127\\.0\\.0\\.1:\\d+/m"));
        HttpURLConnection c = (HttpURLConnection) new URL(app.url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("id=\"pickimg\""));
        }
        File files = app.activity.getFilesDir();
        // A first launch leaves both a machine.txt file and an events log in the files folder. The
        // log must hold the install, start and success events.
        assertTrue(new File(files, "machine.txt").isFile());
        String events = new String(Files.readAllBytes(new File(files, "diag/events.jsonl").toPath()), "UTF-8");
        assertTrue(events, events.contains("\"install_first_launch\""));
        assertTrue(events, events.contains("\"app_start\""));
        assertTrue(events, events.contains("\"startup_ok\""));
    }

    @Test
    public void aFailedStartShowsTheError() throws Exception {
        // A file where the page's folder belongs: copying the page fails.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        new File(files, "www").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken as the first child of the activity's content view, so this breaks
        // if the layout puts another view before it.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This passes once the HTML most recently handed to the WebView as data contains the
        // startup-failure text.
        AppHost.await("the error page", () -> shadowOf(web).getLastLoadData().data.contains("启动失败"));
        // No URL was ever loaded, so the failed start never pointed the WebView at the server.
        assertEquals(null, shadowOf(web).getLastLoadedUrl());
    }
}
