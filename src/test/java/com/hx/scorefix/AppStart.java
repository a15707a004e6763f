package com.hx.scorefix;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts MainActivity with the stand-ins and prints the URL that
 * the WebView loaded, with the engine's answer for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost app = AppHost.start();
        HttpURLConnection c = (HttpURLConnection) new URL(app.url).openConnection();
        int code = c.getResponseCode();
        int size;
        try (InputStream in = c.getInputStream()) {
            size = in.readAllBytes().length;
        }
        System.out.println("WebView loaded: " + app.url);
        System.out.println("engine answered: HTTP " + code + ", " + size + " bytes");
    }
}
