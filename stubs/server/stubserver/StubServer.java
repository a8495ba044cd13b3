/*
 * STAND-IN SERVER — not the app's real backend.
 *
 * A small replacement, written for tests and local runs, for the service the app calls at
 * http://api.example:9004/joke/interfaces/... It speaks the app's wire format (request and reply
 * bodies XOR-encoded with the keystream of util/StringCipher, re-implemented below) and does the work
 * from seed data kept beside it: stubs/server/data/*.json (loaded fresh into memory at each start) and
 * stubs/server/media/* (placeholder PNGs, one GIF, a non-playable MP4 stub, APK-named zips).
 * The test JVM maps api.example to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts.
 * start() also starts WeChatServer, the stand-in for WeChat's sign-in service (HTTPS, port 443).
 * Run alone: java -cp <test classes>:<android-all jar> stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final int PORT = 9004;
    public static final String HOST = "http://api.example:" + PORT;
    static final String API = "/joke/interfaces";
    private static final String STOP = "/__stubserver/stop";

    private static HttpServer server;
    private static ExecutorService pool;
    private static Api api;

    private StubServer() {
    }

    /** Starts the server on 127.0.0.1:9004 with fresh state from the seed; a no-op while it runs. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            api = new Api(baseDir());
            HttpServer s = bind();
            s.createContext("/", StubServer::handle);
            pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
            WeChatServer.start(baseDir());
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
        WeChatServer.stop();
    }

    /** The last identification code made for this phone (the SMS gateway is outside), or null. */
    public static String lastCode(String phone) {
        Api a = api;
        if (a == null) return null;
        synchronized (a) {
            return a.codes.get(phone);
        }
    }

    /** Every decoded request posted to one endpoint, e.g. "/report/reportAd.do", oldest first. */
    public static List<String> requests(String path) {
        Api a = api;
        if (a == null) return new ArrayList<>();
        synchronized (a) {
            return new ArrayList<>(a.log.getOrDefault(path, new ArrayList<>()));
        }
    }

    /**
     * What the server stored, oldest first: "reportAd", "reportAdPlace", "reportUserTime", "reportJoke",
     * "deviceRegister", "pushGain", "exchange" (JSON strings, each with the UserId and Time).
     */
    public static List<String> records(String kind) {
        Api a = api;
        if (a == null) return new ArrayList<>();
        synchronized (a) {
            List<String> out = new ArrayList<>();
            for (JSONObject o : a.records.getOrDefault(kind, new ArrayList<>())) out.add(o.toString());
            return out;
        }
    }

    /** A user's coin balance on the server, or -1 for an unknown user. */
    public static int balance(String userId) {
        Api a = api;
        if (a == null) return -1;
        synchronized (a) {
            Api.User u = a.users.get(userId);
            return u == null ? -1 : u.balance;
        }
    }

    /** Counts extra online seconds for a user, so an online reward falls due without waiting. */
    public static void addOnlineSeconds(String userId, int seconds) {
        Api a = api;
        if (a == null) return;
        synchronized (a) {
            Api.User u = a.users.get(userId);
            if (u != null) {
                a.touch(u);
                u.extraSecs += seconds;
            }
        }
    }

    /** Makes the offered upgrade forced (1) or not (0), as the seed's Upgrade.Force says at start. */
    public static void setUpgradeForce(int force) throws Exception {
        Api a = api;
        if (a == null) return;
        synchronized (a) {
            a.cfg.getJSONObject("Upgrade").put("Force", force);
        }
    }

    /** Publishes a text joke by user 20001, newer than all others (the editors' part); returns its Jid. */
    public static String publishJoke(String text) {
        Api a = api;
        synchronized (a) {
            try {
                String jid = String.valueOf(Long.parseLong(a.jokes.get(a.jokes.size() - 1).getString("Jid")) + 1);
                a.jokes.add(new JSONObject().put("Jid", jid).put("UserId", "20001").put("SubTime", Api.now()).put("PraiseCount", 0)
                        .put("ShareCount", 0).put("Type", 1).put("Text", text).put("MediaList", new org.json.JSONArray()));
                return jid;
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the step while the server holds its answers: each request waits until the step ends. */
    public static void holding(Runnable step) {
        synchronized (api) {
            step.run();
        }
    }

    /** Takes a published joke down again. */
    public static void removeJoke(String jid) {
        Api a = api;
        synchronized (a) {
            a.jokes.removeIf(j -> jid.equals(j.optString("Jid")));
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stub server on " + HOST + API + " (127.0.0.1:" + PORT + "), data " + baseDir());
    }

    /** The wire encoding of util/StringCipher: the keystream depends only on the byte count. */
    static byte[] cipher(byte[] in) {
        int n = in.length;
        int k = 13 + n % 64;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            k = 255 - (2 * k * k * k + i) % 255;
            out[i] = (byte) (in[i] ^ k);
        }
        return out;
    }

    static File baseDir() {
        String p = System.getProperty("stubserver.dir");
        if (p != null) return new File(p);
        File f = new File("stubs/server");
        if (new File(f, "data").isDirectory()) return f;
        try {
            File d = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; d != null; d = d.getParentFile()) {
                File c = new File(d, "stubs/server");
                if (new File(c, "data").isDirectory()) return c;
            }
        } catch (Exception ignored) {
            // no code source (e.g. a sandbox class loader): keep the working-directory path
        }
        return f;
    }

    private static HttpServer bind() throws IOException, InterruptedException {
        // Binds where the hosts setting sends api.example (127.0.0.1 in stubs/server/hosts).
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("api.example"), PORT);
        try {
            return HttpServer.create(addr, 0);
        } catch (BindException e) {
            // The port may be held by this server class from another class loader (Robolectric's
            // sandbox): ask that one to stop, then bind again. Anything else keeps the port.
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(HOST + STOP).openConnection();
                c.setRequestMethod("POST");
                c.getResponseCode();
                c.disconnect();
            } catch (IOException ignored) {
                // not ours
            }
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                try {
                    return HttpServer.create(addr, 0);
                } catch (BindException again) {
                    // still closing
                }
            }
            throw e;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Api a = api;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(API + "/")) {
                String p = path.substring(API.length());
                if (p.equals("/user/uploadHeadIcon.do")) {
                    String name;
                    synchronized (a) {
                        name = a.upload(body);
                    }
                    send(ex, 200, "text/plain", name.getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                JSONObject reply;
                synchronized (a) {
                    reply = a.call(p, decode(body));
                }
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no such endpoint: " + p).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", cipher(reply.toString().getBytes(StandardCharsets.UTF_8)));
                }
            } else if (path.startsWith("/media/")) {
                byte[] data;
                synchronized (a) {
                    data = a.media(path.substring(7));
                }
                sendMedia(ex, path.substring(7), data);
            } else if (path.startsWith("/page/")) {
                String html;
                synchronized (a) {
                    html = a.page(path.substring(6), query(ex.getRequestURI().getRawQuery()));
                }
                if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(STOP) && ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(ex, 200, "text/plain", "stopping".getBytes(StandardCharsets.UTF_8));
                new Thread(StubServer::stop, "stubserver-stop").start();
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The app's encoded JSON; plain JSON is also taken (handy with curl); null when neither parses. */
    private static JSONObject decode(byte[] body) {
        if (body.length == 0) return new JSONObject();
        try {
            return new JSONObject(new String(cipher(body), StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private static void sendMedia(HttpExchange ex, String name, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = name.toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.lookingAt()) {
            from = Integer.parseInt(m.group(1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        byte[] part = from == 0 ? data : java.util.Arrays.copyOfRange(data, from, data.length);
        send(ex, from == 0 ? 200 : 206, type, part);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }
}
