// Stands in for every server the callcallTeacher app talks to, all in one local program:
//   8061  HTTP API   (/api?m=... and /apiV2?m=..., form-encoded POST, JSON answers)  -> Api
//   8062  files      (POST /upload multipart field "upload"; GET <filePath> gives the bytes back)
//   8065  MQTT       (embedded broker and the server's message handling)          -> Broker
//   8067  mall page  (GET /store.html?userID=...)
// State is in memory only. Start from the repo root: mvn -q -f stubs/server/pom.xml compile exec:java
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    static final int API_PORT = 8061, FILE_PORT = 8062, MQTT_PORT = 8065, MALL_PORT = 8067;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Broker broker = new Broker();
    private final Api api = new Api(broker);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong fileSeq = new AtomicLong(System.currentTimeMillis());
    private final List<HttpServer> httpServers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        StubServer s = new StubServer();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { s.stop(); stopped.countDown(); }));
        s.start();
        System.out.println("stub server ready");
        stopped.await();
    }

    void start() throws IOException {
        broker.start(MQTT_PORT, api);
        http(API_PORT, this::api);
        http(FILE_PORT, this::files);
        http(MALL_PORT, this::mall);
    }

    void stop() {
        for (HttpServer h : httpServers) h.stop(0);
        broker.stop();
        System.out.println("stub server stopped");
    }

    interface Handler { void handle(HttpExchange ex) throws IOException; }

    private void http(int port, Handler h) throws IOException {
        HttpServer srv = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50);
        srv.createContext("/", ex -> {
            try { h.handle(ex); }
            catch (Exception e) { e.printStackTrace(); send(ex, 500, "text/plain", "error".getBytes()); }
            finally { ex.close(); }
        });
        srv.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        srv.start();
        httpServers.add(srv);
    }

    // ---- 8061 API ----------------------------------------------------------------------------
    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/api") && !path.equals("/apiV2")) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/form-data")) {
            for (Part part : multipart(ct, body)) if (part.filename == null) p.put(part.name, new String(part.data, StandardCharsets.UTF_8));
        } else {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String m = p.get("m");
        JsonObject r = api.call(m, path.equals("/apiV2"), p);
        System.out.println("API " + path + "?m=" + m + " userID=" + p.get("userID") + " -> " + r.get("statusCode"));
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    // ---- 8062 files --------------------------------------------------------------------------
    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/upload")) {
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Part file = null;
            if (ct.startsWith("multipart/form-data"))
                for (Part part : multipart(ct, body))
                    if (part.filename != null && (file == null || "upload".equals(part.name))) file = part;
            JsonObject r = Api.status(Api.BAD_REQUEST);
            if (file != null) {
                String name = file.filename.replaceAll("^.*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                String rel = "files/" + fileSeq.incrementAndGet() + "_" + (name.isEmpty() ? "file" : name);
                files.put(rel, file.data);
                r = Api.status(Api.OK);
                r.addProperty("filePath", rel);
                System.out.println("FILE stored " + rel + " (" + file.data.length + " bytes)");
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any GET whose path contains a stored "files/..." path (whatever comes before it).
        int i = path.lastIndexOf("files/");
        byte[] data = i < 0 ? null : files.get(path.substring(i));
        if (data == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        if ("HEAD".equals(ex.getRequestMethod())) { ex.getResponseHeaders().set("Content-Type", mime(path)); ex.sendResponseHeaders(200, -1); return; }
        send(ex, 200, mime(path), data);
    }

    /** Bare types: the app's audio download accepts only audio/x-wav, audio/mp3, audio/amr and
     *  application/octet-stream. */
    private static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".amr")) return "audio/amr";
        if (p.endsWith(".mp3")) return "audio/mp3";
        if (p.endsWith(".wav")) return "audio/x-wav";
        return "application/octet-stream";
    }

    // ---- 8067 mall ---------------------------------------------------------------------------
    private void mall(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/store.html") && !path.equals("/")) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        String user = esc(form(ex.getRequestURI().getRawQuery()).getOrDefault("userID", ""));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Mall</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>Mall</h1>"
                + "<p>User: <span id=\"userID\">" + user + "</span></p><p>No goods yet.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers -----------------------------------------------------------------------------
    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            m.put(k, v);
        }
        return m;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static class Part { String name, filename; byte[] data; }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return parts;
        String b = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
                part.name = param(line, "name");
                part.filename = param(line, "filename");
            }
            part.data = Arrays.copyOfRange(body, headEnd + 4, next);
            if (part.name != null) parts.add(part);
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String line, String key) {
        for (String seg : line.split(";")) {
            seg = seg.trim();
            if (seg.startsWith(key + "=")) return seg.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] x, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }
}
