package de.welrilin.domain.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.welrilin.domain.json.JSONFeedPage;
import de.welrilin.domain.json.ParsedDatesCache;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.FeedPage;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the home feed rests on: sorting, sections, section moves, dates and list keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedRulesTest {
    static final String BASE = "https://localhost:18443/rules/";

    /** A feed whose first page holds the JSON (single quotes for double), as a load sets it. */
    static Feed feed(String json) throws Exception {
        Feed feed = new Feed(BASE + "feed.json");
        feed.firstFeedPage().setContentUsingBytes(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8), "UTF-8");
        feed.invalidate();
        return feed;
    }

    static String entry(String id, String updated, int rank, String section) {
        return "{'id':'" + id + "','updated':'" + updated + "','rank':" + rank
                + ",'categories':[{'scheme':'section','term':'" + section + "','label':'" + section.toUpperCase() + "'}]"
                + ",'links':[{'rel':'detail','type':'application/json','href':'e/" + id + ".json'},"
                + "{'rel':'feed','type':'application/json','href':'s/" + section + ".json#top'}]}";
    }

    static List<String> ids(List<Entry> entries) {
        return entries.stream().map(Entry::getId).collect(Collectors.toList());
    }

    @Test
    public void entriesAreSortedByTheLastSortKeyFirstAndGroupedIntoSections() throws Exception {
        Feed feed = feed("{'_group_by':['section'],'_sort_by':['updated','rank'],'entries':["
                + entry("s1", "2026-12-01T10:00:00Z", 2, "sport") + "," + entry("p1", "2026-12-02T10:00:00Z", 1, "politik") + ","
                + entry("s2", "2026-12-03T10:00:00Z", 2, "sport") + ",{'id':'x','title':'no detail link'}]}");
        assertEquals(Arrays.asList("p1", "s2", "s1"), ids(feed.getEntries()));
        assertEquals(5, feed.getCount());
        assertEquals("POLITIK", feed.getItem(0).get(Feed.KEY_ITEM_LABEL));
        assertEquals(BASE + "s/politik.json", feed.getItem(0).get(Feed.KEY_ITEM_URL));
        assertEquals("SPORT", feed.getItem(2).get(Feed.KEY_ITEM_LABEL));
        assertEquals("s1", ((Entry) feed.getItem(4).get(Feed.KEY_ITEM_ENTRY)).getId());

        // Without _group_by: one section, shown without a header row.
        Feed plain = feed("{'_sort_by':'updated','entries':[" + entry("s1", "2026-12-01T10:00:00Z", 2, "sport") + ","
                + entry("p1", "2026-12-02T10:00:00Z", 1, "politik") + "]}");
        assertEquals(2, plain.getCount());
        assertEquals("p1", ((Entry) plain.getItem(0).get(Feed.KEY_ITEM_ENTRY)).getId());
    }

    @Test
    public void aSectionMovesOnlyToAnotherPlaceAmongTheSections() throws Exception {
        Feed feed = feed("{'_group_by':'section','_sort_by':'rank','entries':[" + entry("a", "2026-12-01T10:00:00Z", 1, "a") + ","
                + entry("b", "2026-12-01T10:00:00Z", 2, "b") + "," + entry("c", "2026-12-01T10:00:00Z", 3, "c") + "]}");
        List<URL> urls = feed.getSectionUrls();
        assertFalse(feed.moveSection(0, 3));
        assertFalse(feed.moveSection(-1, 0));
        assertFalse(feed.moveSection(1, 1));
        assertEquals(urls, feed.getSectionUrls());
        assertTrue(feed.getSectionOrderAsOfUser().isEmpty());

        assertTrue(feed.moveSection(2, 0));
        assertEquals(Arrays.asList(urls.get(2), urls.get(0), urls.get(1)), feed.getSectionUrls());
        assertEquals(feed.getSectionUrls(), feed.getSectionOrderAsOfUser());
        assertEquals(Arrays.asList("c", "a", "b"), ids(feed.getEntries()));
    }

    @Test
    public void aNextPageShowsOnlyOnceItsLoadIsReported() throws Exception {
        Feed feed = feed("{'_sort_by':'updated','entries':[" + entry("p1", "2026-12-02T10:00:00Z", 1, "politik") + "]}");
        assertEquals(1, feed.getCount());
        FeedPage next = new FeedPage(BASE + "feed.json?page=2", feed);
        feed.addFeedPage(next);
        // The loader thread sets the content; the list keeps its rows until the main thread reports it.
        next.setContentUsingBytes(("{'entries':[" + entry("s1", "2026-12-01T10:00:00Z", 2, "sport") + "]}").replace('\'', '"')
                .getBytes(StandardCharsets.UTF_8), "UTF-8");
        assertEquals(1, feed.getCount());
        next.didChangeContent();
        next.didLoad();
        assertEquals(Arrays.asList("p1", "s1"), ids(feed.getEntries()));
    }

    @Test
    public void datesParseInTheFeedsFormsOnly() throws Exception {
        Instant ten = Instant.parse("2026-12-01T10:00:00Z");
        assertEquals(ten, ParsedDatesCache.get("2026-12-01T10:00:00Z").toInstant());
        assertEquals(ten, ParsedDatesCache.get("2026-12-01T12:00:00+02:00").toInstant());
        for (String other : new String[] {"2026-12-01T10:00:00.000Z", "2026-12-01T10:00", "2026-12-01"}) {
            assertThrows(other, ParseException.class, () -> ParsedDatesCache.get(other));
        }
    }

    @Test
    public void listKeysReadArraysAndScalarsAsIntegersOnlyWhenAllAreIntegers() throws Exception {
        JSONFeedPage page = new JSONFeedPage(new JSONObject("{'_group_by':['section'],'_sort_by':'updated','a':[1,'2'],'b':[1,'x']}"));
        assertEquals(Arrays.asList("section"), page.getGroupBy());
        assertEquals(Arrays.asList("updated"), page.getSortBy());
        assertEquals(Arrays.asList(1, 2), page.listFromJsonObject("a"));
        assertEquals(Arrays.asList("1", "x"), page.listFromJsonObject("b"));
        assertTrue(page.listFromJsonObject("missing").isEmpty());
    }
}
