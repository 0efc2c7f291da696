// Stands in for the app's servers (app.example, sampadius.example, game-server.example) in tests.
// Every answer is computed from the request and stubs/data.json, re-read on each request.
package ir.zenvatro.sampadius.stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.*;

public final class StubServer {
    /** Path of the data file, relative to the working directory (Maven runs from the repo root). */
    public static volatile String dataPath = "stubs/data.json";
    /** Folder with server.p12 and images/. */
    public static volatile String stubDir = "stubs";
    public static final String COOKIE = "PHPSESSID";
    private static final String NO_SESSION = "نشست نامعتبر است؛ لطفاً دوباره وارد شوید";
    private static HttpsServer server;

    /** Starts the server on 127.0.0.1:443 once per JVM; returns quietly if it is already listening. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(stubDir, "server.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            // Robolectric installs Conscrypt first; the JDK's TLS then fails ("unhandled field ECFieldF2m").
            SSLContext ssl = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                return; // already served (e.g. by this class in another class loader)
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread d = new Thread(r, "stub-server"); d.setDaemon(true); return d; }));
            s.createContext("/", StubServer::handle);
            // HttpServer's dispatcher thread inherits daemon status from the thread calling start().
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", new byte[0]); return; }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
            String sid = sid(ex.getRequestHeaders().getFirst("Cookie"));
            JSONObject user = user(data, sid);
            JSONObject out = new JSONObject();
            switch (host + path) {
                case "app.example/api/current_user.php":
                    out.put("logged_in", user != null);
                    if (user != null) out.put("name", user.optString("name")).put("score", user.optInt("score"));
                    break;
                case "app.example/dm_api.php":
                    if (!"check_notifications".equals(q.get("action"))) { notFound(ex); return; }
                    out.put("ok", user != null);
                    if (user == null) { out.put("error", NO_SESSION); break; }
                    int unread = 0;
                    JSONArray msgs = user.optJSONArray("messages");
                    for (int i = 0; msgs != null && i < msgs.length(); i++)
                        if (!msgs.getJSONObject(i).optBoolean("read")) unread++;
                    out.put("unread_count", unread);
                    break;
                case "app.example/api/check_update.php": {
                    JSONArray rel = data.optJSONArray("releases");
                    JSONObject best = null;
                    for (int i = 0; rel != null && i < rel.length(); i++) {
                        JSONObject r = rel.getJSONObject(i);
                        if (best == null || r.optInt("version_code") > best.optInt("version_code")) best = r;
                    }
                    if (best == null) { notFound(ex); return; }
                    out = new JSONObject(best, new String[]{"version_code", "download_url", "release_notes", "force_update"});
                    break;
                }
                case "sampadius.example/storage/latest.json": {
                    JSONObject a = data.optJSONObject("announcement");
                    if (a == null) { notFound(ex); return; }
                    out = a;
                    break;
                }
                case "sampadius.example/api/check_daily_status.php": {
                    out.put("ok", user != null);
                    if (user == null) { out.put("error", NO_SESSION); break; }
                    JSONObject dq = data.optJSONObject("daily_question");
                    boolean has = dq != null && LocalDate.now().toString().equals(dq.optString("date"));
                    boolean answered = false;
                    JSONArray by = dq == null ? null : dq.optJSONArray("answered_by");
                    for (int i = 0; has && by != null && i < by.length(); i++) answered |= sid.equals(by.optString(i));
                    out.put("has_question", has).put("answered", answered);
                    break;
                }
                case "game-server.example/api_get_user_info.php":
                    out.put("success", user != null);
                    if (user != null) out.put("name", user.optString("name")).put("school", user.optString("school"));
                    else out.put("error", NO_SESSION);
                    break;
                case "game-server.example/api_get_voice_token.php":
                case "game-server.example/api_broadcast_token.php": {
                    boolean bc = path.contains("broadcast");
                    String room = q.get("room");
                    if (user == null) out.put("success", false).put("error", NO_SESSION);
                    else if (bc && (room == null || room.isEmpty())) out.put("success", false).put("error", "نام اتاق مشخص نشده است");
                    else {
                        out.put("success", true).put("token", sha256(sid + "|" + user.optString("name") + (bc ? "|" + room : "")));
                    }
                    break;
                }
                default:
                    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                    if (host.equals("game-server.example") && ext.matches("png|jpe?g|webp")) {
                        Path f = Paths.get(stubDir, "images", Paths.get(path).getFileName().toString());
                        if (!Files.isRegularFile(f)) { notFound(ex); return; }
                        send(ex, 200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), Files.readAllBytes(f));
                        return;
                    }
                    notFound(ex);
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    private static String sid(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) return kv[1];
        }
        return null;
    }

    private static JSONObject user(JSONObject data, String sid) throws JSONException {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; sid != null && users != null && i < users.length(); i++)
            if (sid.equals(users.getJSONObject(i).optString("sid"))) return users.getJSONObject(i);
        return null;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return m;
    }

    private static String sha256(String s) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void notFound(HttpExchange ex) throws IOException { send(ex, 404, "text/plain", "not found".getBytes()); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
