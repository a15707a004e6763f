/*
 * Stand-in for the app's engine, the Python module boot (see com.chaquo.python.Python): a small
 * HTTP server on 127.0.0.1 that answers what the app and its page call. GET /m is the page m.html
 * from the www folder; POST /api/upload?name=NAME keeps the posted image as the draft
 * files/翻新结果/NAME and answers {"id", "name", "w", "h"}; GET /out/NAME answers that draft.
 */
package boot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class Module {
    private static HttpServer server;
    private static volatile File files;
    private static volatile File www;
    private static int uploads;

    private Module() {
    }

    /** Serves the given folders and returns the port; a later call switches to its folders. */
    public static synchronized int start(String filesDir, String wwwDir) throws IOException {
        files = new File(filesDir);
        www = new File(wwwDir);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", Module::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static File drafts() {
        return new File(files, "翻新结果");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && "/m".equals(path)) {
                send(ex, 200, "text/html; charset=utf-8",
                        Files.readAllBytes(new File(www, "m.html").toPath()));
            } else if ("POST".equals(method) && "/api/upload".equals(path)) {
                upload(ex);
            } else if ("GET".equals(method) && path.startsWith("/out/")) {
                File f = draft(path.substring("/out/".length()));
                if (f != null && f.isFile()) {
                    send(ex, 200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
                } else {
                    error(ex, 404, "没有这张图");
                }
            } else {
                error(ex, 404, "没有这个地址");
            }
        } catch (Throwable t) {
            error(ex, 500, String.valueOf(t));
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex) throws Exception {
        String name = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        File f = draft(name);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (f == null) {
            error(ex, 400, "缺少文件名");
            return;
        }
        if (body.length == 0) {
            error(ex, 400, "图是空的");
            return;
        }
        int[] size = sizeOf(body);
        if (size == null) {
            error(ex, 415, "读不出这张图");
            return;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        int id;
        synchronized (Module.class) {
            id = ++uploads;
        }
        JSONObject info = new JSONObject().put("id", String.valueOf(id)).put("name", f.getName())
                .put("w", size[0]).put("h", size[1]);
        send(ex, 200, "application/json; charset=utf-8", info.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The draft of that plain file name, or null for an empty name or one with a path in it. */
    private static File draft(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return new File(drafts(), name);
    }

    /** Width and height read from the image's header, or null when the bytes are no image. */
    private static int[] sizeOf(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } catch (IOException e) {
                return null;
            } finally {
                reader.dispose();
            }
        }
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".tif") || n.endsWith(".tiff")) return "image/tiff";
        if (n.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        String body = "{\"error\":" + JSONObject.quote(message) + "}";
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
