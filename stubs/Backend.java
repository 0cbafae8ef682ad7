/*
 * Handles every request inside one lock on the screen map, so enrollments, admin calls and device
 * batches never interleave. A batch body is kept for the log only when it contains a "type" or
 * "op" key. Each reply to a batch carries every switch set so far, plus the commands queued since
 * the last batch, which are then cleared, so each command goes out once.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the signage backend (not a rebuild of it): HTTPS as signage.example on this
 * machine, port 443, with the certificate that stubs/prepare made.
 *   POST /device/enroll   {enroll_code} -> {screen_id, secret}
 *   POST /device/batch    Bearer screen:secret; keeps and prints the events and acks it gets,
 *                         answers the switches and the commands queued for that screen
 *   GET  /device/agent.apk the agent file it is given, its SHA-256 in x-sdm-sha256
 *   POST /device/claim    -> {url}; GET /device/claim -> {claimed}; GET /claim/TOKEN: the phone
 * For a person or a test (screen=ID, else the screen that enrolled last):
 *   POST /admin/command   body {"op":"net_report",...}: queued, the id is added
 *   POST /admin/switch?key=K&value=V
 *   POST /admin/agent?path=FILE  the agent file to serve from now on
 *   GET  /admin/log       {"claim_url":...,"batches":[each batch body it accepted]}
 * Usage: java stubs/Backend.java KEYSTORE AGENT_APK
 */
public class Backend {
    static final class Screen {
        final String id, secret, code;
        final List<String> batches = new ArrayList<>(), commands = new ArrayList<>();
        final Map<String, String> switches = new LinkedHashMap<>();
        String claim;
        boolean claimed;

        Screen(String id, String secret, String code) {
            this.id = id;
            this.secret = secret;
            this.code = code;
        }
    }

    static final Map<String, Screen> screens = new LinkedHashMap<>();
    static Screen last;
    static Path agent;
    static int commandIds;

    public static void main(String[] a) throws Exception {
        agent = Path.of(a[1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(a[0]), "guardian".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "guardian".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                reply(x, 500, "{}");
            }
        });
        s.start();
        System.out.println("backend stand-in: https://signage.example/ (127.0.0.1:443)");
    }

    static void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = query(x.getRequestURI());
        synchronized (screens) {
            if (path.equals("/device/enroll") && method.equals("POST")) {
                String id = "s" + (screens.size() + 1), secret = UUID.randomUUID().toString();
                Screen sc = new Screen(id, secret, field(body, "enroll_code"));
                screens.put(id, last = sc);
                System.out.println("[" + id + "] enrolled, code " + sc.code);
                reply(x, 200, "{\"screen_id\":\"" + id + "\",\"secret\":\"" + secret + "\"}");
                return;
            }
            if (path.startsWith("/claim/")) {
                for (Screen sc : screens.values())
                    if (path.equals("/claim/" + sc.claim)) {
                        sc.claimed = true;
                        System.out.println("[" + sc.id + "] claimed");
                        reply(x, 200, "screen " + sc.id + " claimed");
                        return;
                    }
                reply(x, 404, "unknown claim");
                return;
            }
            if (path.equals("/admin/agent")) {
                agent = Path.of(q.get("path"));
                reply(x, 200, "{}");
                return;
            }
            if (path.startsWith("/admin/")) {
                Screen sc = q.containsKey("screen") ? screens.get(q.get("screen")) : last;
                if (sc == null) { reply(x, 404, "{\"error\":\"no screen\"}"); return; }
                switch (path) {
                    case "/admin/command":
                        String id = "c" + (++commandIds);
                        sc.commands.add("{\"id\":\"" + id + "\"," + body.trim().substring(1));
                        System.out.println("[" + sc.id + "] queued " + id + " " + body.trim());
                        reply(x, 200, "{\"id\":\"" + id + "\",\"screen\":\"" + sc.id + "\"}");
                        return;
                    case "/admin/switch":
                        sc.switches.put(q.get("key"), q.get("value"));
                        reply(x, 200, "{}");
                        return;
                    case "/admin/log":
                        reply(x, 200, "{\"screen\":\"" + sc.id + "\",\"claim_url\":"
                                + (sc.claim == null ? "null" : "\"https://signage.example/claim/" + sc.claim + "\"")
                                + ",\"batches\":[" + String.join(",", sc.batches) + "]}");
                        return;
                }
            }
            Screen sc = auth(x.getRequestHeaders().getFirst("authorization"));
            if (sc == null) { reply(x, 401, "{\"error\":\"unauthorized\"}"); return; }
            if (path.equals("/device/batch") && method.equals("POST")) {
                if (body.contains("\"type\"") || body.contains("\"op\"")) {
                    sc.batches.add(body);
                    System.out.println("[" + sc.id + "] " + body);
                }
                List<String> sw = new ArrayList<>();
                for (Map.Entry<String, String> e : sc.switches.entrySet())
                    sw.add("\"" + e.getKey() + "\":\"" + e.getValue() + "\"");
                reply(x, 200, "{\"switches\":{" + String.join(",", sw) + "},\"commands\":["
                        + String.join(",", sc.commands) + "]}");
                sc.commands.clear();
            } else if (path.equals("/device/agent.apk")) {
                byte[] apk = Files.readAllBytes(agent);
                StringBuilder sha = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
                x.getResponseHeaders().set("x-sdm-sha256", sha.toString());
                x.sendResponseHeaders(200, apk.length);
                x.getResponseBody().write(apk);
                x.close();
            } else if (path.equals("/device/claim")) {
                if (method.equals("POST")) {
                    sc.claim = UUID.randomUUID().toString().substring(0, 8);
                    sc.claimed = false;
                    System.out.println("[" + sc.id + "] claim URL https://signage.example/claim/" + sc.claim);
                    reply(x, 200, "{\"url\":\"https://signage.example/claim/" + sc.claim + "\"}");
                } else reply(x, 200, "{\"claimed\":" + sc.claimed + "}");
            } else reply(x, 404, "{}");
        }
    }

    static Screen auth(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String[] t = header.substring(7).split(":", 2);
        Screen sc = screens.get(t[0]);
        return sc != null && t.length == 2 && sc.secret.equals(t[1]) ? sc : null;
    }

    /** The string value of a top-level field, or null. */
    static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> query(URI u) {
        Map<String, String> q = new LinkedHashMap<>();
        if (u.getRawQuery() != null)
            for (String kv : u.getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    static void reply(HttpExchange x, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
