/*
 * Robolectric tests of searching the feeds. Submitting a query from the list's toolbar starts a
 * search screen whose results open articles. A new query submitted from a results screen finishes
 * that screen before the next one opens, and a search without hits shows a hint. The feed-level
 * test checks that the search URL is built from the page's template with the query form-encoded,
 * and when a search result counts as empty. The helpers find the search item, wait for a screen's
 * first page and submit a query, and the other test's helpers build pages from JSON.
 */
package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.gallery.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends FeedServerTestSupport {

    static MenuItem searchItem(EntryListActivity activity) {
        // The search item lives in the menu of the toolbar that serves as the action bar, found by
        // its id.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.entry_list_action_search);
    }

    static EntryListActivity loaded(EntryListActivity activity) {
        // The feed can still be null right after setup, so it is checked before its content and
        // the report of its first page.
        waitFor("the feed of " + activity, () -> activity.getFeed() != null && activity.getFeed().hasContent()
                && reported(activity.getFeed().firstFeedPage()));
        return activity;
    }

    static Intent submit(EntryListActivity activity, String query) {
        MenuItem item = searchItem(activity);
        // A hidden item would mean the screen offers no search, and the query below could not be
        // submitted.
        assertTrue(item.isVisible());
        // The search view exists only once the item's action view is expanded; setQuery with
        // submit true then fires the submit handling, which starts the next screen.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // The started intent is taken off the shadow's record, so the next call sees only later
        // starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchOpensResultsThatReplaceEachOther() {
        EntryListActivity home = loaded(Robolectric.buildActivity(EntryListActivity.class).setup().get());
        FeedSearchActivity results = (FeedSearchActivity) loaded(
                Robolectric.buildActivity(FeedSearchActivity.class, submit(home, "haushalt")).setup().get());
        // The title carries the query, and the subtitle names the screen the search came from.
        assertEquals("Suche: haushalt", String.valueOf(results.getSupportActionBar().getTitle()));
        assertEquals("Nachrichten", String.valueOf(results.getSupportActionBar().getSubtitle()));
        ListView list = results.getMasterFragment().getListView();
        // The first result row is the p01 entry, compared by its full server URL.
        assertEquals(server.url("/app/entries/p01.json"), ((Entry) list.getItemAtPosition(0)).getUrlString());
        assertEquals(View.GONE, results.getInformationTextView().getVisibility());

        // The click starts the article screen asynchronously, hence the wait before reading the
        // intent.
        shadowOf(list).performItemClick(0);
        waitFor("the article", () -> shadowOf(results).peekNextStartedActivity() != null);
        Intent article = shadowOf(results).getNextStartedActivity();
        assertEquals(EntrySlideActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(server.url("/app/entries/p01.json"), article.getStringExtra(Entry.KEY_ENTRY_URLSTRING));

        Intent second = submit(results, "xyzzy");
        // Searching again from results finishes the old results screen, so searches replace each
        // other instead of stacking up.
        assertTrue(results.isFinishing());
        FeedSearchActivity empty = (FeedSearchActivity) loaded(Robolectric.buildActivity(FeedSearchActivity.class, second).setup().get());
        assertEquals("Nachrichten", String.valueOf(empty.getSupportActionBar().getSubtitle()));
        TextView info = empty.getInformationTextView();
        // The hint shows only after the empty result has loaded, so its visibility is awaited.
        waitFor("the no-results hint", () -> info.getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.info_no_search_results), info.getText().toString());
    }

    static Feed withPage(Feed feed, String json) throws Exception {
        // The page gets its content straight from these bytes, decoded as UTF-8.
        feed.firstFeedPage().setContentUsingBytes(json.getBytes(StandardCharsets.UTF_8), "UTF-8");
        return feed;
    }

    static String page(int hint, String entries) {
        // The template's {searchTerms} placeholder takes the query, hint_max_empty_next_hops is
        // set from hint, and entries is inserted as the raw JSON list.
        return "{\"title\":\"T\",\"_search\":[{\"template\":\"/app/search.json?q={searchTerms}\",\"hint_max_empty_next_hops\":" + hint
                + "}],\"entries\":[" + entries + "]}";
    }

    @Test
    public void searchUrlIsEncodedAndAnEmptyResultFollowsTheHint() throws Exception {
        Feed base = withPage(Feed.fromStore(server.url("/app/sections/politik.json")), page(1, ""));
        Feed search = base.searchFeedForQuery("Bahn & Geld+mehr");
        // Form encoding turns "Bahn & Geld+mehr" into "Bahn+%26+Geld%2Bmehr": spaces become +, &
        // becomes %26 and a literal + becomes %2B.
        assertEquals(server.url("/app/search.json?q=Bahn+%26+Geld%2Bmehr"), search.getUrlString());
        assertTrue(search.isSearchFeed());

        String hit = "{\"id\":\"p04\",\"title\":\"Bahn\",\"links\":[{\"rel\":\"detail\",\"type\":\"application/json\",\"href\":\"/app/entries/p04.json\"}]}";
        // With a hint of 1, one page without entries is enough for an empty result; a single hit
        // rules it out.
        assertTrue(withPage(base.searchFeedForQuery("leer"), page(1, "")).isEmptySearchResult());
        assertFalse(withPage(base.searchFeedForQuery("treffer"), page(1, hit)).isEmptySearchResult());
        // Fewer empty pages than the hint asks for: more pages may still bring hits.
        assertFalse(withPage(base.searchFeedForQuery("weiter"), page(2, "")).isEmptySearchResult());
        // An empty list that is no search (e.g. a protected section for a guest) keeps the login hint.
        assertFalse(base.isEmptySearchResult());
    }
}
