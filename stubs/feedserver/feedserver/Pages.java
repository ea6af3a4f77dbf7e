// Stands in for the app's news-feed server (test and manual use only): builds every answer
// (feed pages, entries, article HTML, e-mail variants, galleries, search, login form, PNGs)
// from the Store's data at request time.
package feedserver;

import static feedserver.Json.obj;
import static feedserver.Store.flag;
import static feedserver.Store.list;
import static feedserver.Store.str;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class Pages {
    static final int PAGE_SIZE = 10;
    static final String JSON = "application/json";
    static final String KICKER = "urn:dpa-newslab.com:category.kicker";
    static final String URGENCY = "urn:dpa-newslab.com:category.urgency";
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

    final Store store;
    final String base; // https://localhost:<port>, for the absolute picture URLs
    volatile int pollIntervalSeconds = 30;

    Pages(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    // ---- URLs and escaping

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String entryPath(String id) { return "/app/entries/" + enc(id) + ".json"; }

    static String emailPath(String id) { return "/app/entries/" + enc(id) + ".email.json"; }

    static String sectionPath(String s) { return "/app/sections/" + enc(s) + ".json"; }

    static String galleryPath(String id) { return "/app/galleries/" + enc(id) + ".json"; }

    /** Absolute URL of picture index (0-based) of an article at a width; the height is 2/3 of it. */
    String img(Map<String, Object> a, int index, int width) {
        return base + "/img/" + enc(str(a, "id")) + "-" + (index + 1) + "-" + width + ".png";
    }

    static Map<String, Object> link(String rel, String href) { return obj("rel", rel, "type", JSON, "href", href); }

    static String blankToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> pictures(Map<String, Object> a) { return (List<Map<String, Object>>) list(a, "pictures"); }

    // ---- visibility

    boolean isTeaser(Map<String, Object> a) { return flag(a, "teaser"); }

    /** Protected-section articles only for a logged-in user; their teasers for everyone. */
    boolean visible(Map<String, Object> a, boolean loggedIn) {
        return a != null && (loggedIn || isTeaser(a) || !store.isProtected(str(a, "section")));
    }

    // ---- entries

    Map<String, Object> mainGroup(Map<String, Object> a, int i) {
        Map<String, Object> p = pictures(a).get(i);
        List<Object> contents = new ArrayList<>();
        for (int w : new int[] {480, 240, 120}) contents.add(obj("url", img(a, i, w), "width", w, "height", w * 2 / 3));
        return obj("medium", "image", "is_main", true, "title", blankToNull(str(p, "title")),
                "description", blankToNull(str(p, "caption")), "caption_html", "<p>" + esc(str(p, "caption")) + "</p>", "contents", contents);
    }

    List<Object> categories(Map<String, Object> a, String rubric) {
        String sec = str(a, "section"), kicker = str(a, "kicker");
        boolean breaking = flag(a, "breaking");
        List<Object> c = new ArrayList<>();
        c.add(obj("scheme", "section", "term", sec, "label", str(store.sections.get(sec), "label")));
        if (!rubric.isEmpty()) c.add(obj("scheme", "rubric", "term", rubric.toLowerCase(), "label", rubric));
        if (!kicker.isEmpty()) c.add(obj("scheme", KICKER, "term", kicker.toLowerCase(), "label", kicker));
        c.add(obj("scheme", "is_breaking_news", "term", breaking ? 1 : 0));
        c.add(obj("scheme", URGENCY, "term", breaking ? 1 : 3));
        return c;
    }

    /** The entry object of an article as feed pages and SSE add/update events carry it. */
    Map<String, Object> entry(Map<String, Object> a) {
        String id = str(a, "id"), gallery = str(a, "gallery");
        List<Object> links = new ArrayList<>();
        if (gallery.equals("inline")) links.add(link("feed-inline-gallery", galleryPath(id)));
        else if (gallery.equals("show-images"))
            links.add(link("detail", galleryPath(id) + "#cmd-show-images-starting-at-" + enc(str(a, "gallery_start").isEmpty() ? "0" : str(a, "gallery_start"))));
        else links.add(link("detail", entryPath(id)));
        links.add(link("feed", sectionPath(str(a, "section"))));
        return obj("id", id, "title", str(a, "title"), "summary", blankToNull(str(a, "summary")), "updated", str(a, "updated"),
                "section_rank", store.rank(str(a, "section")), "categories", categories(a, str(a, "rubric")), "links", links,
                "_activities", flag(a, "email") ? List.of(obj("kind", "email-article", "type", JSON, "href", emailPath(id))) : null,
                "media_groups", List.of(mainGroup(a, 0)));
    }

    /** The slideshow: one image group per picture, each with its title and caption. */
    List<Object> slideshow(Map<String, Object> a) {
        List<Object> groups = new ArrayList<>();
        List<Map<String, Object>> ps = pictures(a);
        for (int i = 0; i < ps.size(); i++) {
            Map<String, Object> p = ps.get(i);
            groups.add(obj("medium", "image", "is_main", i == 0, "title", blankToNull(str(p, "title")), "description", blankToNull(str(p, "caption")),
                    "caption_html", "<p>" + esc(str(p, "caption")) + "</p>",
                    "contents", List.of(obj("url", img(a, i, 960), "width", 960, "height", 640, "_use_for_slideshow", true))));
        }
        return groups;
    }

    // ---- feed pages

    Map<String, Object> searchTemplate() {
        return obj("template", "/app/search.json?q={searchTerms}", "type", JSON, "method", "GET",
                "hint_min_hit_count", 1, "hint_max_empty_next_hops", 1);
    }

    /**
     * One page of a feed. nextBase + N is the URL of page N; only page 1 carries _events (channel
     * null: none), so that one page per feed holds the channel.
     */
    Map<String, Object> feed(String title, String nextBase, List<Map<String, Object>> all, int page, String channel, List<Object> tags, boolean grouped) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
        List<Object> links = new ArrayList<>();
        if (to < all.size()) links.add(obj("rel", "next", "type", JSON, "href", nextBase + (page + 1)));
        links.add(obj("rel", "login", "type", "text/html", "href", "/app/login"));
        List<Object> events = page > 1 || channel == null ? null : List.of(
                obj("method", "poll-sse", "url", "/app/sse", "channel", channel, "last_event_id", store.newestEventId(), "intervalSeconds", pollIntervalSeconds),
                obj("method", "ua-apns", "tags", tags));
        String updated = all.stream().map(e -> str(e, "updated")).max(Comparator.comparing(Store::instant)).orElse(Store.DATE.format(java.time.Instant.now()));
        return obj("title", title, "updated", updated, "_group_by", grouped ? List.of("section") : null,
                "_sort_by", grouped ? List.of("updated", "section_rank") : List.of("updated"), "links", links, "_events", events,
                "_search", List.of(searchTemplate()), "entries", from < to ? all.subList(from, to) : List.of());
    }

    /** Home: every unprotected section's articles and the teasers of protected ones, grouped by section. */
    Map<String, Object> home(int page) {
        // Page 1 leads with each section's newest article: the app takes a section's feed link only from first-page entries.
        List<Map<String, Object>> sorted = store.sorted(a -> visible(a, false)), all = new ArrayList<>();
        Set<String> sections = new HashSet<>();
        for (Map<String, Object> a : sorted) if (sections.add(str(a, "section"))) all.add(entry(a));
        for (Map<String, Object> a : sorted) if (!sections.remove(str(a, "section"))) all.add(entry(a));
        List<Object> tags = new ArrayList<>(List.of("breaking"));
        store.sections.values().stream().filter(s -> !flag(s, "protected")).forEach(s -> tags.add(str(s, "name")));
        return feed(str(store.meta, "title"), "/app/home.json?page=", all, page, Store.HOME, tags, true);
    }

    Map<String, Object> section(String name, int page) {
        List<Map<String, Object>> all = store.sorted(a -> str(a, "section").equals(name) && !isTeaser(a))
                .stream().map(this::entry).collect(Collectors.toList());
        return feed(str(store.sections.get(name), "label"), sectionPath(name) + "?page=", all, page, name, List.of(name), false);
    }

    /** A protected section for a guest: its title and login link, no entries, and initially_show_login. */
    Map<String, Object> loginWanted(String name) {
        Map<String, Object> p = feed(str(store.sections.get(name), "label"), sectionPath(name) + "?page=", List.of(), 1, null, null, false);
        p.put("initially_show_login", true);
        return p;
    }

    /** Search in titles and body text: every word of q must occur; hits newest first, title words in em. */
    Map<String, Object> search(String q, int page, boolean loggedIn) {
        List<String> words = Arrays.stream(q.toLowerCase().trim().split("\\s+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
        List<Map<String, Object>> hits = store.sorted(a -> {
            String text = (str(a, "title") + " " + list(a, "body").stream().map(String::valueOf).collect(Collectors.joining(" ")).replaceAll("<[^>]*>", "")).toLowerCase();
            return !words.isEmpty() && visible(a, loggedIn) && words.stream().allMatch(text::contains);
        });
        hits.sort(Comparator.comparing((Map<String, Object> a) -> Store.instant(str(a, "updated"))).reversed());
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : hits) {
            Map<String, Object> e = entry(a);
            e.put("title", emphasize(str(a, "title"), words));
            all.add(e);
        }
        return feed("Suche: " + q, "/app/search.json?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&page=", all, page, null, null, false);
    }

    /** Wraps every (case-insensitive) occurrence of the words in em tags. */
    static String emphasize(String t, List<String> words) {
        boolean[] hit = new boolean[t.length() + 1];
        for (String w : words)
            for (int i = 0; i + w.length() <= t.length(); i++) if (t.regionMatches(true, i, w, 0, w.length())) Arrays.fill(hit, i, i + w.length(), true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            if (hit[i] && (i == 0 || !hit[i - 1])) b.append("<em>");
            b.append(t.charAt(i));
            if (hit[i] && !hit[i + 1]) b.append("</em>");
        }
        return b.toString();
    }

    /** A gallery article's picture feed; it also carries content and slideshow, so it reads as an entry too. */
    Map<String, Object> gallery(Map<String, Object> a) {
        String id = str(a, "id");
        List<Object> entries = new ArrayList<>();
        List<Map<String, Object>> ps = pictures(a);
        for (int i = 0; i < ps.size(); i++) {
            Map<String, Object> p = ps.get(i);
            entries.add(obj("id", id + "-bild-" + (i + 1), "title", str(p, "title").isEmpty() ? str(a, "title") : str(p, "title"),
                    "updated", str(a, "updated"), "categories", categories(a, "Bilder"),
                    "links", List.of(link("detail", "/app/galleries/" + enc(id) + "/" + (i + 1) + ".json"), link("feed", sectionPath(str(a, "section")))),
                    "media_groups", List.of(mainGroup(a, i))));
        }
        StringBuilder body = new StringBuilder("<h1>" + esc(str(a, "title")) + "</h1>");
        for (int i = 0; i < ps.size(); i++) body.append(figure(a, i));
        return obj("id", id, "title", str(a, "title"), "updated", str(a, "updated"),
                "links", List.of(obj("rel", "login", "type", "text/html", "href", "/app/login")), "entries", entries,
                "content_type", "text/html", "content", html(str(a, "title"), body.toString()), "media_groups", slideshow(a));
    }

    /** Detail of picture n (1-based) of a gallery. */
    Map<String, Object> picture(Map<String, Object> a, int n) {
        Map<String, Object> p = pictures(a).get(n - 1);
        String t = str(p, "title").isEmpty() ? str(a, "title") : str(p, "title");
        return obj("id", str(a, "id") + "-bild-" + n, "content_type", "text/html",
                "content", html(t, "<h1>" + esc(t) + "</h1>" + figure(a, n - 1) + "<p><a href=\"#cmd-show-images-starting-at-" + (n - 1) + "\">Vollbild</a></p>"),
                "media_groups", slideshow(a));
    }

    // ---- article HTML

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"initial-scale=1\"><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:0 12px;line-height:1.4}img{max-width:100%}"
                + ".kicker{color:#b00;margin:8px 0 0}.meta,figcaption{color:#666;font-size:smaller}</style></head><body>" + body + "</body></html>";
    }

    String figure(Map<String, Object> a, int i) {
        String caption = esc(str(pictures(a).get(i), "caption"));
        return "<figure><a href=\"#cmd-show-images-starting-at-" + i + "\"><img src=\"" + img(a, i, 960) + "\" alt=\"" + caption
                + "\"></a><figcaption>" + caption + "</figcaption></figure>";
    }

    /** Entry detail: full HTML document with the command, mail, web and map links, and the slideshow. */
    Map<String, Object> detail(Map<String, Object> a) {
        String sec = str(a, "section");
        Map<String, Object> section = store.sections.get(sec);
        @SuppressWarnings("unchecked")
        Map<String, Object> place = (Map<String, Object>) (a.get("place") instanceof Map ? a.get("place") : section.getOrDefault("place", Map.of()));
        StringBuilder b = new StringBuilder();
        if (!str(a, "kicker").isEmpty()) b.append("<p class=\"kicker\">").append(esc(str(a, "kicker"))).append("</p>");
        b.append("<h1>").append(esc(str(a, "title"))).append("</h1><p class=\"meta\">").append(esc(str(a, "rubric").isEmpty() ? str(section, "label") : str(a, "rubric")))
                .append(" · ").append(str(a, "updated").replace('T', ' ').replace("Z", " UTC")).append("</p>").append(figure(a, 0));
        for (Object p : list(a, "body")) b.append("<p>").append(p).append("</p>");
        int n = pictures(a).size();
        b.append("<p class=\"links\"><a href=\"#cmd-show-images\">Alle Bilder (").append(n).append(")</a>");
        if (n > 1) b.append(" · <a href=\"#cmd-show-images-starting-at-1\">Bild 2</a>");
        b.append(" · <a href=\"").append(sectionPath(sec)).append("#cmd-navigate-to-subfeed\">Mehr aus ").append(esc(str(section, "label"))).append("</a>");
        b.append(" · <a href=\"mailto:").append(esc(str(store.meta, "contact"))).append("\">Leserbrief an die Redaktion</a>");
        b.append(" · <a href=\"").append(str(store.meta, "web")).append("/artikel/").append(enc(str(a, "id"))).append("\">Im Web lesen</a>");
        if (place.containsKey("lat"))
            b.append(" · <a href=\"https://maps.apple.com/?ll=").append(place.get("lat")).append(',').append(place.get("lon")).append("&amp;title=")
                    .append(enc(str(place, "name"))).append("\">Karte: ").append(esc(str(place, "name"))).append("</a>");
        b.append("</p>");
        return obj("id", str(a, "id"), "content_type", "text/html", "content", html(str(a, "title"), b.toString()), "media_groups", slideshow(a));
    }

    /** The e-mail variant: head styles and an aside that the app strips before mailing. */
    Map<String, Object> email(Map<String, Object> a) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(str(a, "title")))
                .append("</title><style>body{font-family:serif}h1{font-size:20px}</style></head><body><h1>").append(esc(str(a, "title")))
                .append("</h1><p>").append(str(a, "updated").replace('T', ' ').replace("Z", " UTC")).append("</p>");
        for (Object p : list(a, "body")) b.append("<p>").append(p).append("</p>");
        b.append("<p>").append(base).append(entryPath(str(a, "id"))).append("</p><aside>Sie erhalten diesen Artikel aus der Nachrichten-App. ")
                .append("Werbung und Hinweise stehen hier.</aside></body></html>");
        return obj("id", str(a, "id"), "content_type", "text/html", "content", b.toString());
    }

    /** Login form: global fill(u, p, error, unused); submits to action://login?username=…&password=…. */
    String loginForm() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Anmeldung</title><style>body{font-family:sans-serif;margin:16px}input{display:block;width:100%;margin:4px 0 12px}"
                + "#err{color:#b00}</style><script>\n"
                + "var pending = null;\n"
                + "function fill(username, password, error, unused) {\n"
                + "  var f = document.forms.login;\n"
                + "  if (!f) { pending = [username, password, error, unused]; return; }\n"
                + "  f.username.value = username || ''; f.password.value = password || '';\n"
                + "  document.getElementById('err').textContent = error || '';\n"
                + "}\n"
                + "function send() {\n"
                + "  var f = document.forms.login;\n"
                + "  location.href = 'action://login?username=' + encodeURIComponent(f.username.value) + '&password=' + encodeURIComponent(f.password.value);\n"
                + "  return false;\n"
                + "}\n"
                + "</script></head><body onload=\"if (pending) fill.apply(null, pending)\"><h1>Anmeldung</h1>"
                + "<p>Premium-Artikel lesen Sie mit Ihrem Zugang.</p>"
                + "<form name=\"login\" action=\"action://login\" method=\"get\" onsubmit=\"return send()\">"
                + "<label>Benutzername<input type=\"text\" name=\"username\"></label>"
                + "<label>Passwort<input type=\"password\" name=\"password\"></label>"
                + "<p id=\"err\"></p><button type=\"submit\">Anmelden</button></form>"
                + "<p><a href=\"action://close\">Abbrechen</a> · <a href=\"mailto:" + esc(str(store.meta, "contact")) + "\">Hilfe per E-Mail</a></p>"
                + "</body></html>";
    }

    // ---- pictures

    /** A solid-colour PNG (colour #rrggbb), width w, height 2/3 w; cached. */
    static byte[] png(String color, int w) {
        return PNGS.computeIfAbsent(color + "/" + w, k -> {
            int h = Math.max(1, w * 2 / 3), rgb = Integer.parseInt(color.replace("#", ""), 16);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[w];
            Arrays.fill(row, rgb);
            for (int y = 0; y < h; y++) image.setRGB(0, y, w, 1, row, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
