/*
 * Stand-in for the photo sharing web API the app's web gallery talks to (http://photo-api.example/api/...)
 * and for its image host (http://photos.example/thumbnail/... and /photo/...). The real server can't be had
 * here. Written from the callers in src/main/java/jp/qualevel/pricamfree/util/HTTPnetwork.java and
 * ServerGalleryActivity: plain JDK code (com.sun.net.httpserver) that does the real work on
 * what it keeps in memory: accounts, photos with their bytes, likes and reports.
 *
 * stubs/hosts maps photo-api.example and photos.example to 127.0.0.1; the app's JVM gets
 * -Djdk.net.hosts.file=stubs/hosts. The stand-in binds 127.0.0.1:80.
 * Tests: PhotoApiServer server = PhotoApiServer.start(); ... server.stop();
 * By hand: java stubs/host/jp/qualevel/pricamfree/server/PhotoApiServer.java [port]   (port 80 needs root)
 */
package jp.qualevel.pricamfree.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class PhotoApiServer {
    public static final String API_HOST = "photo-api.example";
    public static final String IMAGE_HOST = "photos.example";

    /** A registered account: id, nickname (user_name), SHA-1 password hash as the app sends it, country. */
    public static final class Account {
        public final String account, name, password, country;
        Account(String account, String name, String password, String country) {
            this.account = account; this.name = name; this.password = password; this.country = country;
        }
    }

    /** An uploaded photo with its bytes; like_count is the number of accounts that liked it. */
    public static final class Photo {
        public final int id;
        public final String account, name, country;
        public final byte[] bytes;
        public final long createdAt;
        final Set<String> likedBy = new LinkedHashSet<>();
        Photo(int id, String account, String name, String country, byte[] bytes, long createdAt) {
            this.id = id; this.account = account; this.name = name; this.country = country;
            this.bytes = bytes; this.createdAt = createdAt;
        }
        public synchronized int likeCount() { return likedBy.size(); }
    }

    /** A report: who reported which photo. */
    public static final class Report {
        public final int photoId;
        public final String account;
        Report(int photoId, String account) { this.photoId = photoId; this.account = account; }
    }

    private static final Pattern ACCOUNT_FORM = Pattern.compile("[A-Za-z0-9_.-]{1,32}");
    private static final Pattern SHA1_FORM = Pattern.compile("[0-9a-fA-F]{40}");
    private static final Pattern COUNTRY_FORM = Pattern.compile("[A-Za-z]{2}");

    private static final String HOLDER = "jp.qualevel.pricamfree.server.PhotoApiServer.running";
    private static PhotoApiServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;
    private long clock = 0;

    private PhotoApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "PhotoApiServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.getProperties().put(HOLDER, http);
    }

    /** Starts a fresh stand-in on 127.0.0.1:80 (stopping one this class started before) and returns it. */
    public static synchronized PhotoApiServer start() {
        return start(80);
    }

    public static synchronized PhotoApiServer start(int port) {
        if (running != null) running.stop();
        // One left running by another class loader (another Robolectric sandbox) still holds the port.
        Object other = System.getProperties().get(HOLDER);
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        try {
            running = new PhotoApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("PhotoApiServer cannot bind 127.0.0.1:" + port, e);
        }
        return running;
    }

    /** Stops listening and frees the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        System.getProperties().remove(HOLDER, http);
        synchronized (PhotoApiServer.class) {
            if (running == this) running = null;
        }
    }

    // ---- what tests may look at (the same data the API serves) ----

    public synchronized Account account(String account) { return accounts.get(account); }

    /** The photos of one account, newest first. */
    public synchronized List<Photo> photosOf(String account) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (p.account.equals(account)) list.add(p);
        list.sort(Comparator.comparingLong((Photo p) -> p.createdAt).reversed());
        return list;
    }

    public synchronized Photo photo(int id) { return photos.get(id); }

    public synchronized List<Report> reports() { return new ArrayList<>(reports); }

    /** Registers an account the way /api/register_account does; returns its error code (0 when created). */
    public synchronized int register(String account, String name, String passwordSha1, String country) {
        if (account == null || account.isEmpty()) return 1001;
        if (!ACCOUNT_FORM.matcher(account).matches()) return 1003;
        if (accounts.containsKey(account)) return 1002;
        if (passwordSha1 == null || passwordSha1.isEmpty()) return 2001;
        if (!SHA1_FORM.matcher(passwordSha1).matches()) return 2002;
        if (name == null || name.trim().isEmpty()) return 3001;
        if (name.length() > 32) return 3002;
        if (country == null || !COUNTRY_FORM.matcher(country).matches()) return 3003;
        accounts.put(account, new Account(account, name, passwordSha1.toLowerCase(), country.toUpperCase()));
        return 0;
    }

    /** Stores a photo for an account (as /api/upload does once the login checks out); returns its id. */
    public synchronized int addPhoto(String account, byte[] bytes) {
        Account a = accounts.get(account);
        if (a == null) throw new IllegalArgumentException("no account " + account);
        Photo p = new Photo(nextId++, a.account, a.name, a.country, bytes, ++clock);
        photos.put(p.id, p);
        return p.id;
    }

    // ---- HTTP ----

    private synchronized boolean loginOk(String account, String password) {
        Account a = account == null ? null : accounts.get(account);
        return a != null && password != null && a.password.equalsIgnoreCase(password);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                q.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/api/")) {
                sendJson(ex, api(path.substring(5), q));
            } else if (path.startsWith("/thumbnail/") || path.startsWith("/photo/")) {
                image(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            sendJson(ex, "{\"status\":\"false\",\"error\":" + str(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private String api(String call, Map<String, String> q) {
        String[] parts = call.split("/");
        String name = parts[0];
        int id = -1;
        if (parts.length > 1) {
            try { id = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { id = -1; }
        }
        switch (name) {
            case "register_account": {
                int code = register(q.get("account"), q.get("name"), q.get("password"), q.get("country_code"));
                return "{\"status\":" + str(code == 0 ? "true" : "false") + ",\"error_code\":" + code + "}";
            }
            case "login":
                return status(loginOk(q.get("account"), q.get("password")));
            case "upload": {
                if (!loginOk(q.get("account"), q.get("password"))) return status(false);
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(q.getOrDefault("photo", ""));
                } catch (IllegalArgumentException e) {
                    return status(false);
                }
                if (bytes.length == 0) return status(false);
                addPhoto(q.get("account"), bytes);
                return status(true);
            }
            case "list":
                return list(q);
            case "detail": {
                Photo p = photo(id);
                if (p == null) return status(false);
                return "{\"status\":\"true\",\"item\":" + item(p) + "}";
            }
            case "like": {
                synchronized (this) {
                    Photo p = photos.get(id);
                    if (p == null || !loginOk(q.get("account"), q.get("password"))) {
                        return "{\"status\":\"false\",\"count\":0}";
                    }
                    synchronized (p) {
                        if (!p.likedBy.add(q.get("account"))) return "{\"status\":\"false\",\"count\":0}";
                    }
                    return "{\"status\":\"true\",\"count\":" + p.likeCount() + "}";
                }
            }
            case "delete": {
                synchronized (this) {
                    Photo p = photos.get(id);
                    if (p == null || !loginOk(q.get("account"), q.get("password")) || !p.account.equals(q.get("account"))) {
                        return status(false);
                    }
                    photos.remove(id);
                    return status(true);
                }
            }
            case "report": {
                synchronized (this) {
                    if (!photos.containsKey(id)) return status(false);
                    reports.add(new Report(id, q.getOrDefault("account", "")));
                    return status(true);
                }
            }
            default:
                return "{\"status\":\"false\",\"error\":" + str("unknown call " + name) + "}";
        }
    }

    private synchronized String list(Map<String, String> q) {
        int page = intParam(q.get("page"), 1);
        int perPage = intParam(q.get("per_page"), 9);
        if (page < 1) page = 1;
        if (perPage < 1) perPage = 9;
        String account = q.getOrDefault("account", "");
        String country = q.getOrDefault("country_code", "");
        String sortItem = q.getOrDefault("sort_item", "created_at");
        boolean asc = "asc".equalsIgnoreCase(q.get("sort_order"));

        List<Photo> found = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (!account.isEmpty() && !p.account.equals(account)) continue;
            if (!country.isEmpty() && !p.country.equalsIgnoreCase(country)) continue;
            found.add(p);
        }
        Comparator<Photo> order = "like_count".equals(sortItem)
                ? Comparator.comparingInt(Photo::likeCount).thenComparingLong(p -> p.createdAt)
                : Comparator.comparingLong(p -> p.createdAt);
        found.sort(asc ? order : order.reversed());

        int total = found.size();
        int totalPages = (total + perPage - 1) / perPage;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"current_page\":").append(page)
          .append(",\"total_pages\":").append(totalPages)
          .append(",\"total_entries\":").append(total)
          .append(",\"items\":[");
        for (int i = (page - 1) * perPage, n = 0; i < total && n < perPage; i++, n++) {
            if (n > 0) sb.append(',');
            sb.append(item(found.get(i)));
        }
        return sb.append("]}").toString();
    }

    private static String item(Photo p) {
        String file = p.account + "/" + p.id + ".png";
        return "{\"id\":" + p.id
                + ",\"user_account\":" + str(p.account)
                + ",\"user_name\":" + str(p.name)
                + ",\"like_count\":" + p.likeCount()
                + ",\"thumbnail_url\":" + str("http://" + IMAGE_HOST + "/thumbnail/" + file)
                + ",\"photo_url\":" + str("http://" + IMAGE_HOST + "/photo/" + file)
                + ",\"country_code\":" + str(p.country) + "}";
    }

    /** GET /thumbnail/<account>/<id>.png or /photo/<account>/<id>.png: the stored bytes, 404 if unknown. */
    private void image(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/"); // "", kind, account, file
        Photo p = null;
        if (parts.length == 4) {
            String account = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
            String file = parts[3];
            int dot = file.indexOf('.');
            try {
                Photo found = photo(Integer.parseInt(dot < 0 ? file : file.substring(0, dot)));
                if (found != null && found.account.equals(account)) p = found;
            } catch (NumberFormatException e) {
                p = null;
            }
        }
        if (p == null) {
            send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", p.bytes);
        }
    }

    // ---- helpers ----

    private static String status(boolean ok) {
        return "{\"status\":\"" + ok + "\"}";
    }

    private static int intParam(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (Exception e) { return dflt; }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("PhotoApiServer (stand-in for " + API_HOST + " and " + IMAGE_HOST
                + ") listening on 127.0.0.1:" + port + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
