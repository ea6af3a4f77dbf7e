/*
 * Drives the article pager through the shared test support in three settings. The first opens an
 * article from the launcher list and swipes to the next one; the second taps a row that a live
 * deletion moves before the tap is handled; the third uses the two-pane layout, where the article
 * sits in a detail pane beside a list drawer. Each test builds its activities with Robolectric,
 * waits on the main looper, and checks the HTML that the web views last loaded and the URLs that
 * were asked for.
 */
package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.sse.Event;
import de.welrilin.domain.sse.EventProcessor;
import de.welrilin.domain.sse.EventType;
import de.welrilin.domain.sse.SsePolicy;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J5: the article pager, on its own screen and in the two-pane layout. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest extends FeedServerTestSupport {
    @Test
    public void tapOnAnEntryOpensThePagerOnItAndSwipingShowsTheNext() {
        // openArticle taps the row in the launcher list, starts the pager from the intent the list
        // asked for, and returns only once that entry's web view has loaded HTML.
        EntrySlideActivity slide = openArticle("p01");
        EntrySlidePageFragment pager = slide.getSlidePageFragment();
        assertEquals("p01", pager.currentEntry().getId());
        // The shadow keeps the last HTML handed to loadDataWithBaseURL, which is the page as the
        // app rewrote it before display.
        String html = shadowOf(articleView(slide)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Bundestag beschließt Haushalt für 2027</h1>"));
        // Fix.contentWithReplacements: gallery links made cross-document, http upgraded, viewport widened.
        assertTrue(html.contains("href=\".#cmd-show-images\"") && html.contains("https://nachrichten.example/artikel/p01")
                && html.contains("content=\"width=device-width, initial-scale=1.0\""));
        assertEquals("Nachrichten", slide.getSupportActionBar().getTitle());
        assertEquals("Nachrichten", slide.getSupportActionBar().getSubtitle());

        // Setting the current item one further has the same effect as a swipe; the new page's web
        // view gets its HTML later, hence the wait.
        pager.getViewPager().setCurrentItem(pager.getViewPager().getCurrentItem() + 1);
        // The condition only requires that some article has loaded; the next line checks that it
        // is the following entry.
        waitFor("the next article", () -> articleView(slide) != null && shadowOf(articleView(slide)).getLastLoadDataWithBaseURL() != null);
        assertEquals("p02", pager.currentEntry().getId());
        assertTrue(shadowOf(articleView(slide)).getLastLoadDataWithBaseURL().data.contains("Länder einigen sich auf Schulreform"));
    }

    @Test
    public void aTapOpensItsEntryThoughALiveUpdateMovesTheRowBeforeTheTapIsHandled() {
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        // The returned position is the row as tapped, before the deletion below shifts it.
        int row = tapEntry(list, "s01");
        // The tap is handled after the double-tap timeout; before that, a live update deletes a row above.
        new EventProcessor(SsePolicy.POLL).consumeEvent(new Event(EventType.DELETE, "{\"channel\":\"home\",\"item\":{\"id\":\"w01\"}}", "0000000009"));
        // The clock stays stopped so that the pending tap handling cannot run before the deletion
        // has moved the rows.
        waitWithTheClockStopped("the deletion", () -> positionOf(list, "w01") < 0);
        assertNotEquals(row, positionOf(list, "s01"));

        // waitFor now advances the clock past the double-tap timeout, so the tap is handled only
        // after the deletion.
        waitFor("the article pager to be started", () -> shadowOf(list).peekNextStartedActivity() != null);
        // The pager must get the URL of s01, the tapped entry, and not that of the entry that has
        // since moved into the tapped position.
        assertEquals(server.url("/app/entries/s01.json"), shadowOf(list).getNextStartedActivity().getStringExtra(Entry.KEY_ENTRY_URLSTRING));
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheArticleShowsBesideTheListDrawer() {
        // A one-page section: while a next page loads, the home feed's count can change before the lists hear of it.
        Intent section = new Intent(Intent.ACTION_VIEW).putExtra(Feed.KEY_FEED_URLSTRING, server.url("/app/sections/politik.json"));
        // The large qualifier gives the two-pane layout, so the list starts with its drawer open
        // and an empty detail pane.
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class, section).setup().get();
        DrawerLayout drawer = list.findViewById(R.id.entry_list_drawer_layout);
        EntrySlidePageFragment detail = list.getDetailFragment();
        ListView listView = list.getMasterFragment().getListView();
        assertTrue(list.hasTwoPanes() && drawer.isDrawerOpen(GravityCompat.START));

        // In two panes a tap shows the entry in the detail pane instead of starting the pager
        // activity, which the assertion at the end of this block confirms.
        int row = tapEntry(list, "p03");
        waitFor("p03 in the detail pane", () -> detail.currentEntry() != null && detail.currentEntry().getId().equals("p03"));
        // The drawer slides shut; its animation advances as frames are drawn.
        waitFor("the drawer to close", () -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); });
        // The tapped row stays checked in the list, which marks the entry shown in the detail
        // pane.
        assertEquals(row, listView.getCheckedItemPosition());
        assertTrue(shadowOf(list).peekNextStartedActivity() == null);

        // Swiping the detail pane must move the list's checked row along with it, from row to row
        // + 1.
        detail.getViewPager().setCurrentItem(detail.getViewPager().getCurrentItem() + 1);
        waitFor("the list to check the next row", () -> listView.getCheckedItemPosition() == row + 1);
        assertEquals("p04", detail.currentEntry().getId());

        // Opened without animation (false), so the drawer is open at once rather than sliding.
        drawer.openDrawer(GravityCompat.START, false);
        // The page view is found by its tag, the current entry, and it exists only once the pager
        // has laid out that page.
        waitFor("the article of p04", () -> detail.getViewPager().findViewWithTag(detail.currentEntry()) != null);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the article's web view, with no matching ACTION_UP,
        // must be enough to start closing the drawer.
        detail.getViewPager().findViewWithTag(detail.currentEntry()).findViewById(R.id.entry_detail)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // As on the first close, computeScroll is called on each turn to advance the drawer's
        // slide until it is shut.
        waitFor("the drawer to close on touch", () -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); });
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
