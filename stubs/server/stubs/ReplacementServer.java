/*
 * Replacement for the SDK's servers (push registration, geo lookup, local push schedule, update
 * check, cross promotion, analytics, file hosting) on 127.0.0.1:80; stubs/hosts maps their host
 * names here. It works on what it is sent and on the data that its caller gives it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {
    /** Posted push registrations, in order. */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    /** How many of the next registrations are answered with a server error. */
    public final AtomicInteger failingRegistrations = new AtomicInteger();
    /** Caller address to country code. */
    public final Map<String, String> countries = new ConcurrentHashMap<>(Map.of("127.0.0.1", "VN"));
    /** Local push entries (hour, minute, title, content, link) by package name and country code. */
    public final Map<String, JSONArray> localMessages = new ConcurrentHashMap<>();
    /** Releases by package name, keyed by version code. */
    public final Map<String, TreeMap<Integer, JSONObject>> releases = new ConcurrentHashMap<>();
    /** The oldest version code still allowed, by package name. */
    public final Map<String, Integer> oldestAllowed = new ConcurrentHashMap<>();
    /** Posted install referrers, in order. */
    public final List<Map<String, String>> referrers = new CopyOnWriteArrayList<>();
    /** Analytics hits (query and form fields), in order. */
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    /** Paths of the files served, in order. */
    public final List<String> filesServed = new CopyOnWriteArrayList<>();

    private final File files;
    private HttpServer server;

    public ReplacementServer(File files) {
        this.files = files;
    }

    public static String key(String packageName, String countryCode) {
        return packageName + "/" + countryCode;
    }

    public void addRelease(String packageName, int versionCode, String version, boolean onStore,
                           String download, String message) throws JSONException {
        JSONObject release = new JSONObject().put("version_code", versionCode).put("version", version)
                .put("on_store", onStore).put("download", download).put("message", message);
        releases.computeIfAbsent(packageName, p -> new TreeMap<>()).put(versionCode, release);
    }

    public ReplacementServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
            fields.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            System.out.println("replacement server: " + exchange.getRequestMethod() + " " + path + " " + fields);
            switch (path) {
                case "/push-sdk/gcm.php":
                    if (failingRegistrations.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                        send(exchange, 500, "{\"status\":1}");
                    } else {
                        registrations.add(fields);
                        send(exchange, 200, new JSONObject().put("status", 0).toString());
                    }
                    break;
                case "/json":
                    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                    String country = countries.get(address);
                    send(exchange, 200, country == null ? new JSONObject().put("status", "fail").toString()
                            : new JSONObject().put("status", "success").put("countryCode", country).toString());
                    break;
                case "/push/get_local_message":
                    JSONArray entries = localMessages.get(key(fields.get("package_name"), fields.get("countrycode")));
                    send(exchange, 200, entries == null ? new JSONObject().put("status", 1).toString()
                            : new JSONObject().put("status", 0).put("content", entries).toString());
                    break;
                case "/app/inapp_sdk/app_check_update.php":
                    send(exchange, 200, checkUpdate(fields).toString());
                    break;
                case "/app/inapp_sdk/cross_promotion.php":
                    referrers.add(fields);
                    send(exchange, 200, new JSONObject().put("status", 0).toString());
                    break;
                case "/collect":
                    hits.add(fields);
                    send(exchange, 200, "");
                    break;
                default:
                    serveFile(exchange, path);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JSONObject checkUpdate(Map<String, String> fields) throws JSONException {
        String packageName = fields.get("package_name");
        int posted = Integer.parseInt(fields.get("version_code"));
        TreeMap<Integer, JSONObject> known = releases.getOrDefault(packageName, new TreeMap<>());
        JSONObject newest = known.isEmpty() ? new JSONObject().put("version_code", posted).put("version", "")
                .put("on_store", false).put("download", "").put("message", "") : known.lastEntry().getValue();
        JSONObject answer = new JSONObject(newest.toString());
        answer.put("has_update", newest.getInt("version_code") > posted);
        answer.put("force_update", posted < oldestAllowed.getOrDefault(packageName, Integer.MIN_VALUE));
        answer.put("dealer_id", fields.getOrDefault("dealer_id", ""));
        return answer;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(files, path);
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                || !file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "not found");
            return;
        }
        filesServed.add(path);
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
