// Stands in for the app's news-feed server (test and manual use only): an HTTPS server on the JDK
// alone that serves the feeds, entries, pictures, search, login and server-sent events built from
// stubs/feedserver/data.json, and lets tests or a user change the data while it runs.
package feedserver;

import static feedserver.Store.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    private static final Pattern IMG = Pattern.compile("/img/(.+)-(\\d+)-(\\d+)\\.png");
    private static final Pattern ENTRY = Pattern.compile("/app/entries/(.+?)(\\.email)?\\.json");
    private static final Pattern SECTION = Pattern.compile("/app/sections/(.+)\\.json");
    private static final Pattern GALLERY = Pattern.compile("/app/galleries/(.+?)(?:/(\\d+))?\\.json");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Pages pages;
    private final List<String[]> requestLog = Collections.synchronizedList(new ArrayList<>()); // {method+" "+uri, path}
    private final List<Map<String, String>> headerLog = Collections.synchronizedList(new ArrayList<>());

    private FeedServer(int port) throws Exception {
        store = new Store(Path.of(System.getProperty("feedserver.data", "stubs/feedserver/data.json")));
        char[] pass = System.getProperty("feedserver.storepass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(Path.of(System.getProperty("feedserver.keystore", "target/feedserver-keystore.p12")))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        SSLContext ssl;
        try {
            ssl = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's own, even if a test installed another provider first
        } catch (java.security.NoSuchProviderException e) {
            ssl = SSLContext.getInstance("TLS");
        }
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feedserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        pages = new Pages(store, "https://localhost:" + server.getAddress().getPort());
        store.entryRenderer = pages::entry;
        server.start();
    }

    // ---- public API

    /** Starts the server on the port (0: any free one), reading the data file and key store named by the system properties. */
    public static FeedServer start(int port) {
        for (int attempt = 1; ; attempt++) {
            try {
                return new FeedServer(port);
            } catch (java.net.BindException e) {
                if (attempt >= 20) throw new IllegalStateException("feed server did not start: port " + port + " in use", e);
                try {
                    Thread.sleep(250); // a server stopped just now may still hold the port
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(ie);
                }
            } catch (Exception e) {
                throw new IllegalStateException("feed server did not start: " + e, e);
            }
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The absolute URL of a path on this server, e.g. url("/app/home.json"). */
    public String url(String path) { return pages.base + path; }

    /** Adds an article (the data file's form: id, section, title, updated, body, pictures…); returns its id. */
    public String addArticle(Map<String, Object> article) { return store.add(article); }

    public String addArticle(String articleJson) { return store.add(Json.parseObject(articleJson)); }

    /** Changes an article: the given keys (with its id) replace the stored ones. */
    public void updateArticle(Map<String, Object> changes) { store.update(changes); }

    public void updateArticle(String changesJson) { store.update(Json.parseObject(changesJson)); }

    public void deleteArticle(String id) { store.delete(id); }

    public void deleteArticles(String... ids) { store.deleteMany(Arrays.asList(ids)); }

    /** Appends a reset event for a channel ("home" or a section name). */
    public void resetChannel(String channel) { store.reset(channel); }

    public void idleChannel(String channel) { store.idle(channel); }

    /** Reads the data file again (undoing all changes) and resets every channel. */
    public void reload() {
        try {
            store.reload();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest event id, as the feed pages carry it in last_event_id. */
    public String lastEventId() { return store.newestEventId(); }

    /** A copy of an article in the data file's form, or null. */
    public Map<String, Object> article(String id) {
        synchronized (store) {
            Map<String, Object> a = store.articles.get(id);
            return a == null ? null : Json.parseObject(Json.write(a));
        }
    }

    /** The ids a channel's feed lists ("home" or a section), in the order served. */
    public List<String> articleIds(String channel) {
        Map<String, Object> page;
        List<String> ids = new ArrayList<>();
        for (int n = 1; ; n++) {
            synchronized (store) {
                page = channel.equals(Store.HOME) ? pages.home(n) : pages.section(channel, n);
            }
            for (Object e : (List<?>) page.get("entries")) ids.add(String.valueOf(((Map<?, ?>) e).get("id")));
            if (((List<?>) page.get("links")).stream().noneMatch(l -> "next".equals(((Map<?, ?>) l).get("rel")))) return ids;
        }
    }

    /** The headers (case-insensitive names) of the latest request whose path starts with the prefix, or null. */
    public Map<String, String> lastHeaders(String pathPrefix) {
        synchronized (requestLog) {
            for (int i = requestLog.size() - 1; i >= 0; i--) if (requestLog.get(i)[1].startsWith(pathPrefix)) return headerLog.get(i);
        }
        return null;
    }

    /** All requests so far, as "GET /app/home.json?page=2". */
    public List<String> requests() {
        synchronized (requestLog) {
            return requestLog.stream().map(r -> r[0]).collect(Collectors.toList());
        }
    }

    /** The intervalSeconds that feed pages announce for SSE polling (default 30). */
    public void setPollIntervalSeconds(int seconds) { pages.pollIntervalSeconds = seconds; }

    public static void main(String[] args) {
        FeedServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
        System.out.println("Feed server running: " + s.url("/app/home.json") + "  (user " + s.store.initialUser + " / "
                + s.store.initialPassword + "; change data: POST/PUT/DELETE " + s.url("/admin/articles") + ")");
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(", ", v)));
        synchronized (requestLog) {
            requestLog.add(new String[] {ex.getRequestMethod() + " " + ex.getRequestURI(), path});
            headerLog.add(Collections.unmodifiableMap(headers));
        }
        try {
            if (path.startsWith("/admin/")) admin(ex, path);
            else if (path.startsWith("/img/")) image(ex, path);
            else app(ex, path);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", Json.write(value));
    }

    private static void notFound(HttpExchange ex) throws IOException { send(ex, 404, "text/plain", "not found"); }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int pageNumber(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The user named by Authorization: Basic, if the password is right (initial credentials or an account), else null. */
    private String user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String[] up;
        try {
            up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (up.length != 2) return null;
        synchronized (store) {
            boolean ok = up[0].equals(store.initialUser) ? up[1].equals(store.initialPassword) : up[1].equals(store.users.get(up[0]));
            return ok ? up[0] : null;
        }
    }

    private void image(HttpExchange ex, String path) throws IOException {
        // No credentials needed: the app's gallery grid and web views load pictures without them.
        Matcher m = IMG.matcher(path);
        String color = null;
        if (m.matches()) synchronized (store) {
            Map<String, Object> a = store.articles.get(m.group(1));
            int n = Integer.parseInt(m.group(2));
            if (a != null && n >= 1 && n <= Pages.pictures(a).size()) color = str(Pages.pictures(a).get(n - 1), "color");
        }
        int w = m.matches() ? Integer.parseInt(m.group(3)) : 0;
        if (color == null || w < 1 || w > 2048) notFound(ex);
        else send(ex, 200, "image/png", Pages.png(color, w));
    }

    private void app(HttpExchange ex, String path) throws IOException {
        String user = user(ex);
        if (user == null) {
            notFound(ex); // the app takes 404 as "authentication failure"
            return;
        }
        boolean loggedIn = !user.equals(store.initialUser);
        if (path.equals("/app/login")) {
            if (loggedIn) send(ex, 200, "text/html", "<!DOCTYPE html><html><body><p>Angemeldet als " + Pages.esc(user) + ".</p></body></html>");
            else send(ex, 200, "text/html", pages.loginForm());
            return;
        }
        if (path.equals("/app/sse")) {
            sse(ex, loggedIn);
            return;
        }
        Map<String, String> q = query(ex);
        Object answer = null;
        Matcher m;
        synchronized (store) {
            if (path.equals("/app/home.json")) answer = pages.home(pageNumber(q));
            else if (path.equals("/app/search.json")) answer = pages.search(q.getOrDefault("q", ""), pageNumber(q), loggedIn);
            else if ((m = SECTION.matcher(path)).matches()) {
                String s = m.group(1);
                if (store.sections.containsKey(s)) answer = loggedIn || !store.isProtected(s) ? pages.section(s, pageNumber(q)) : pages.loginWanted(s);
            } else if ((m = ENTRY.matcher(path)).matches()) {
                Map<String, Object> a = store.articles.get(m.group(1));
                if (pages.visible(a, loggedIn)) answer = m.group(2) == null ? pages.detail(a) : Store.flag(a, "email") ? pages.email(a) : null;
            } else if ((m = GALLERY.matcher(path)).matches()) {
                Map<String, Object> a = store.articles.get(m.group(1));
                if (pages.visible(a, loggedIn)) {
                    int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
                    answer = n == 0 ? pages.gallery(a) : n <= Pages.pictures(a).size() ? pages.picture(a, n) : null;
                }
            }
        }
        if (answer == null) notFound(ex);
        else json(ex, 200, answer);
    }

    /** Poll SSE: the events after the client's last id on its channels, a heartbeat with the newest id, then close. */
    private void sse(HttpExchange ex, boolean loggedIn) throws IOException {
        Map<String, String> q = query(ex);
        String last = q.getOrDefault("last_event_id", q.get("lastEventId"));
        if (last == null) last = ex.getRequestHeaders().getFirst("Last-Event-ID");
        if (last == null) last = "";
        Set<String> channels = new LinkedHashSet<>();
        for (String c : q.getOrDefault("channels", "").split(",")) if (!c.isBlank()) channels.add(c.trim());
        StringBuilder b = new StringBuilder();
        synchronized (store) {
            for (Store.Event e : store.eventsAfter(last, channels)) {
                if (!loggedIn && store.isProtected(e.channel())) continue;
                b.append("event: ").append(e.type()).append("\nid: ").append(e.id()).append("\ndata: ").append(e.data()).append("\n\n");
            }
            b.append("event: heartbeat\nid: ").append(store.newestEventId()).append("\ndata: {}\n\n");
        }
        send(ex, 200, "text/event-stream", b.toString());
    }

    // ---- admin: change the data by hand, e.g. curl -k -X POST --data @article.json https://localhost:18443/admin/articles

    private void admin(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = query(ex);
        String id = path.startsWith("/admin/articles/") ? URLDecoder.decode(path.substring(16), StandardCharsets.UTF_8) : null;
        Map<String, Object> result = Json.obj("ok", true);
        if (path.equals("/admin/articles") || id != null) {
            switch (method) {
                case "GET":
                    Object found = id == null ? new ArrayList<>(store.articles.values()) : article(id);
                    if (found == null) notFound(ex);
                    else json(ex, 200, found);
                    return;
                case "POST":
                    result.put("id", store.add(Json.parseObject(body)));
                    break;
                case "PUT":
                case "PATCH":
                    Map<String, Object> changes = Json.parseObject(body);
                    if (id != null) changes.put("id", id);
                    store.update(changes);
                    break;
                case "DELETE":
                    if (id != null) store.delete(id);
                    else {
                        List<String> ids = new ArrayList<>();
                        if (q.containsKey("ids")) ids.addAll(Arrays.asList(q.get("ids").split(",")));
                        else for (Object o : Store.list(Json.parseObject(body), "ids")) ids.add(String.valueOf(o));
                        store.deleteMany(ids);
                    }
                    break;
                default:
                    send(ex, 405, "text/plain", "method not allowed");
                    return;
            }
        } else if (path.equals("/admin/reset") && q.containsKey("channel")) store.reset(q.get("channel"));
        else if (path.equals("/admin/idle") && q.containsKey("channel")) store.idle(q.get("channel"));
        else if (path.equals("/admin/reload")) reload();
        else {
            notFound(ex);
            return;
        }
        result.put("last_event_id", store.newestEventId());
        json(ex, 200, result);
    }
}
