// Stands in for the app's news-feed server (test and manual use only): its data (sections,
// articles, accounts, read from one JSON file) and the log of change events served over SSE.
package feedserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final String HOME = "home";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** One SSE event; data is the JSON text of its data: line, rendered when the change happened. */
    record Event(String id, String type, String channel, String data) {}

    final Path file;
    Map<String, Object> meta = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> articles = new LinkedHashMap<>();
    final Map<String, String> users = new LinkedHashMap<>();
    String initialUser = "guest", initialPassword = "guest-pass";
    final List<Event> events = new ArrayList<>();
    private long counter;
    /** Renders an article as the entry object the feeds carry (set by the server). */
    Function<Map<String, Object>, Object> entryRenderer = a -> a;

    Store(Path file) throws IOException {
        this.file = file;
        load();
    }

    @SuppressWarnings("unchecked")
    synchronized void load() throws IOException {
        Map<String, Object> d = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        meta = d;
        sections.clear();
        articles.clear();
        users.clear();
        int rank = 1;
        for (Object o : list(d, "sections")) {
            Map<String, Object> s = (Map<String, Object>) o;
            s.putIfAbsent("rank", (long) rank++);
            s.putIfAbsent("label", str(s, "name"));
            sections.put(str(s, "name"), s);
        }
        for (Object o : list(d, "articles")) {
            Map<String, Object> a = normalize((Map<String, Object>) o);
            articles.put(str(a, "id"), a);
        }
        Map<String, Object> initial = (Map<String, Object>) d.getOrDefault("initial_credentials", Map.of());
        initialUser = (String) initial.getOrDefault("username", "guest");
        initialPassword = (String) initial.getOrDefault("password", "guest-pass");
        for (Object o : list(d, "users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            users.put(str(u, "username"), str(u, "password"));
        }
    }

    // ---- small accessors on the data maps

    static String str(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    static List<?> list(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v);
    }

    static boolean flag(Map<String, ?> m, String k) {
        return m != null && Boolean.TRUE.equals(m.get(k));
    }

    static Instant instant(String date) {
        try {
            return OffsetDateTime.parse(date).toInstant();
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }

    boolean isProtected(String section) { return flag(sections.get(section), "protected"); }

    long rank(String section) {
        Object r = sections.containsKey(section) ? sections.get(section).get("rank") : null;
        return r instanceof Number ? ((Number) r).longValue() : 99;
    }

    /** Checks and completes an article: id, existing section and title required; date put into the app's form. */
    @SuppressWarnings("unchecked")
    Map<String, Object> normalize(Map<String, Object> in) {
        Map<String, Object> a = new LinkedHashMap<>(in);
        String id = str(a, "id");
        if (id.isBlank()) throw new IllegalArgumentException("article needs an id");
        if (!sections.containsKey(str(a, "section"))) throw new IllegalArgumentException(id + ": unknown section '" + str(a, "section") + "'");
        if (str(a, "title").isBlank()) throw new IllegalArgumentException(id + ": article needs a title");
        String date = str(a, "updated");
        Instant when;
        try {
            when = date.isEmpty() ? Instant.now() : OffsetDateTime.parse(date).toInstant();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(id + ": bad date '" + date + "', use 2026-12-01T10:00:00Z");
        }
        a.put("updated", DATE.format(when.truncatedTo(ChronoUnit.SECONDS)));
        a.put("body", list(a, "body").stream().map(String::valueOf).collect(Collectors.toList()));
        List<Object> pictures = new ArrayList<>();
        for (Object p : list(a, "pictures")) if (p instanceof Map) pictures.add(new LinkedHashMap<>((Map<String, Object>) p));
        if (pictures.isEmpty()) pictures.add(Json.obj("caption", str(a, "title")));
        for (Object p : pictures) {
            Map<String, Object> pm = (Map<String, Object>) p;
            if (!str(pm, "color").matches("#?[0-9a-fA-F]{6}")) pm.put("color", String.format("#%06x", (id + pictures.indexOf(p)).hashCode() & 0x7f7f7f));
        }
        a.put("pictures", pictures);
        return a;
    }

    // ---- queries

    /** Articles matching the filter in the order the app shows them: section rank, newest first, id. */
    synchronized List<Map<String, Object>> sorted(Predicate<Map<String, Object>> filter) {
        return articles.values().stream().filter(filter)
                .sorted(Comparator.<Map<String, Object>>comparingLong(a -> rank(str(a, "section")))
                        .thenComparing(a -> instant(str(a, "updated")), Comparator.reverseOrder())
                        .thenComparing(a -> str(a, "id")))
                .collect(Collectors.toList());
    }

    /** The channels whose feeds list the article: its section's and home's; a protected section's only its own, its teasers only home's. */
    List<String> channels(Map<String, Object> a) {
        if (a == null) return List.of();
        String s = str(a, "section");
        return flag(a, "teaser") ? List.of(HOME) : isProtected(s) ? List.of(s) : List.of(HOME, s);
    }

    synchronized String newestEventId() { return id(counter); }

    private static String id(long n) { return String.format("%010d", n); }

    /** Events after lastId (string order, as the app compares) on the given channels (empty: all). */
    synchronized List<Event> eventsAfter(String lastId, Set<String> channels) {
        return events.stream().filter(e -> e.id.compareTo(lastId) > 0 && (channels.isEmpty() || channels.contains(e.channel)))
                .collect(Collectors.toList());
    }

    // ---- changes; each appends events for the channels concerned

    private void emit(String type, String channel, Map<String, Object> data) {
        Map<String, Object> ordered = Json.obj("channel", channel);
        ordered.putAll(data);
        events.add(new Event(id(++counter), type, channel, Json.write(ordered)));
    }

    /** Events for replacing old by now (either may be null): add, update or delete per channel. */
    private void changed(Map<String, Object> old, Map<String, Object> now) {
        Set<String> all = new LinkedHashSet<>(channels(old));
        all.addAll(channels(now));
        for (String c : all) {
            boolean before = channels(old).contains(c), after = channels(now).contains(c);
            if (before && after) emit("update", c, Json.obj("item", entryRenderer.apply(now)));
            else if (after) emit("add", c, Json.obj("item", entryRenderer.apply(now)));
            else emit("delete", c, Json.obj("item", Json.obj("id", str(old, "id"))));
        }
    }

    synchronized String add(Map<String, Object> article) {
        Map<String, Object> a = normalize(article);
        if (articles.containsKey(str(a, "id"))) throw new IllegalArgumentException("article " + str(a, "id") + " exists");
        articles.put(str(a, "id"), a);
        changed(null, a);
        return str(a, "id");
    }

    /** Merges the given keys into the article with the same id. */
    synchronized void update(Map<String, Object> partial) {
        Map<String, Object> old = articles.get(str(partial, "id"));
        if (old == null) throw new IllegalArgumentException("no article " + str(partial, "id"));
        Map<String, Object> merged = new LinkedHashMap<>(old);
        merged.putAll(partial);
        Map<String, Object> a = normalize(merged);
        articles.put(str(a, "id"), a);
        changed(old, a);
    }

    synchronized void delete(String id) {
        Map<String, Object> old = articles.remove(id);
        if (old == null) throw new IllegalArgumentException("no article " + id);
        changed(old, null);
    }

    /** Removes several articles with one delete-many event per channel. */
    synchronized void deleteMany(List<String> ids) {
        for (String id : ids) if (!articles.containsKey(id)) throw new IllegalArgumentException("no article " + id);
        Map<String, List<Object>> byChannel = new LinkedHashMap<>();
        for (String id : ids) {
            for (String c : channels(articles.remove(id))) byChannel.computeIfAbsent(c, k -> new ArrayList<>()).add(Json.obj("id", id));
        }
        byChannel.forEach((c, items) -> emit("delete-many", c, Json.obj("items", items)));
    }

    synchronized void reset(String channel) { emit("reset", channel, Json.obj()); }

    synchronized void idle(String channel) { emit("idle", channel, Json.obj()); }

    /** Reads the data file again and resets every channel. */
    synchronized void reload() throws IOException {
        load();
        reset(HOME);
        for (String s : sections.keySet()) reset(s);
    }
}
