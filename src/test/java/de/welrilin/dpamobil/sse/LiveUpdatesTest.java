/*
 * Opens the entry list and drives the polling of server-sent events by hand. After the first poll,
 * the application has started the watchdog service, and calling its runnable stands in for a timer
 * tick. Between ticks the test changes articles on the server, then waits until the open list
 * shows the additions, updates and deletions, and finally a channel reset that reloads the first
 * page. titles() and count() are the probes that waitFor checks again and again.
 */
package de.welrilin.dpamobil.sse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest extends FeedServerTestSupport {

    /**
     * Reads the titles of the Entry items in the master fragment's adapter, in adapter order. Any
     * row that is not an Entry is skipped, so the list may also hold other rows.
     */
    static List<String> titles(EntryListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getMasterFragment().getListAdapter().getCount(); i++)
            if (activity.getMasterFragment().getListAdapter().getItem(i) instanceof Entry entry) titles.add(entry.getTitle());
        return titles;
    }

    /**
     * Counts only exact matches in the server's request log, so a poll with other query parameters
     * is not counted.
     */
    static long count(String request) {
        return server.requests().stream().filter(r -> r.equals(request)).count();
    }

    @Test
    public void changesOnTheServerReachTheOpenList() {
        EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        // The wait also needs the event source to be closed again, so the later steps start only
        // after that poll has been handled.
        waitFor("the first poll", () -> count("GET /app/sse?last_event_id=0000000000&channels=home") == 1
                && app.getEventSource().isClosed());
        assertEquals("0000000000", server.lastHeaders("/app/sse").get("Last-Event-ID"));
        // The application itself started the watchdog. Its intent is taken so that the service
        // built next receives that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PeriodicWatchDogService.class.getName(), started.getComponent().getClassName());
        ServiceController<PeriodicWatchDogService> watchdog = Robolectric.buildService(PeriodicWatchDogService.class, started)
                .create().startCommand(0, 1);
        assertEquals(30, watchdog.get().intervalSeconds());

        // The ids are read before any change. Index 0 gets a new title, and index 1 is deleted
        // after its title is kept for the check below.
        List<String> ids = server.articleIds("home");
        String deleted = activity.getFeed().findEntryById(ids.get(1)).getTitle();
        server.addArticle("{\"id\":\"live1\",\"section\":\"politik\",\"title\":\"Neu im Live-Ticker\"}");
        server.updateArticle("{\"id\":\"" + ids.get(0) + "\",\"title\":\"Geänderter Titel\"}");
        server.deleteArticle(ids.get(1));
        // Running the runnable directly makes the poll happen at once, instead of after the
        // 30-second interval.
        watchdog.get().getRunnable().run(); // the timer's tick
        waitFor("add, update and delete", () -> titles(activity).contains("Neu im Live-Ticker")
                && titles(activity).contains("Geänderter Titel") && !titles(activity).contains(deleted) && app.getEventSource().isClosed());

        String gone2 = activity.getFeed().findEntryById(ids.get(2)).getTitle();
        String gone3 = activity.getFeed().findEntryById(ids.get(3)).getTitle();
        // The first page object is kept so the wait can detect, by identity, that the reset
        // swapped in a new page.
        FeedPage before = activity.getFeed().firstFeedPage();
        server.deleteArticles(ids.get(2), ids.get(3));
        server.resetChannel("home");
        watchdog.get().getRunnable().run();
        // The reset swaps its reloaded first page in once that page's load has been reported.
        waitFor("delete-many and the reset's reload", () -> !titles(activity).contains(gone2) && !titles(activity).contains(gone3)
                && count("GET /app/home.json") == 2 && activity.getFeed().firstFeedPage() != before && !activity.getFeed().isLoading());
        // The reloaded first page must list exactly the first ten ids the server now serves for
        // home, in the same order.
        assertEquals(server.articleIds("home").subList(0, 10), activity.getFeed().firstFeedPage().getEntries().stream().map(Entry::getId).toList());
        // Destroying the watchdog ends its rescheduling, as PeriodicServiceTest checks.
        watchdog.destroy();
    }
}
