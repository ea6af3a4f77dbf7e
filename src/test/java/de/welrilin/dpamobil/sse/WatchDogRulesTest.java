/*
 * Checks two rules of the event-source watchdog. First, a tick restarts a closed event source only
 * while the screen is on and the polling preference is true. Second, buildUrl appends the last
 * event id and the channels to the address of the server-sent events. The first test counts polls
 * on the server to tell which ticks restarted the source. The second collects four built URLs and
 * compares them in a single assertion.
 */
package de.welrilin.dpamobil.sse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.sse.SsePolicy;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.gallery.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchDogRulesTest extends FeedServerTestSupport {

    /**
     * Counts every request to the SSE path whatever its query, unlike the exact match in
     * LiveUpdatesTest.
     */
    static long polls() {
        return server.requests().stream().filter(r -> r.startsWith("GET /app/sse?")).count();
    }

    @Test
    public void aTickRestartsAClosedSourceOnlyWithTheScreenOnAndPollingAllowed() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        Feed.fromStore(server.url("/app/home.json")).ensureLoading(); // its first page restarts the source
        waitFor("the first poll", () -> polls() == 1 && app.hasEventSource() && app.getEventSource().isClosed());
        // Only create() is called here, and each tick below is a direct call to run().
        PeriodicWatchDogService watchdog = Robolectric.buildService(PeriodicWatchDogService.class).create().get();
        // The screen broadcast is delivered on the main looper, so idling the looper lets the
        // application see the new screen state before the tick.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        watchdog.run();
        assertTrue(app.getEventSource().isClosed());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The key comes from the app's string resource. apply() updates the in-memory preferences
        // at once, so the next run() already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sse_polling), false).apply();
        watchdog.run();
        assertTrue(app.getEventSource().isClosed()); // a restart would leave CLOSED at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sse_polling), true).apply();
        watchdog.run();
        // Only this third tick may poll: the wait ends once the count reaches two and the source
        // has closed again.
        waitFor("the restart's poll", () -> polls() == 2 && app.getEventSource().isClosed());
        assertEquals(2, polls()); // the ticks with the screen off or with polling off restarted nothing
    }

    @Test
    public void theSseUrlCarriesTheLastIdAndTheChannels() throws Exception {
        // Only buildUrl is called, so this source is never started.
        AndroidEventSource source = new AndroidEventSource(null, null, SsePolicy.POLL);
        List<String> urls = new ArrayList<>();
        // With a plain base, the id and then the comma-joined channels are added as the query, for
        // example "last_event_id=0000000042&channels=home,politik".
        urls.add(source.buildUrl("https://h/app/sse", "0000000042", List.of("home", "politik")).toExternalForm());
        // A base that already has a query gets the parameters appended after "&", after its own
        // "v=2".
        urls.add(source.buildUrl("https://h/app/sse?v=2", "0000000042", List.of("home")).toExternalForm());
        // A null id drops last_event_id completely, leaving only channels.
        urls.add(source.buildUrl("https://h/app/sse", null, List.of("home")).toExternalForm());
        // An empty id still writes "last_event_id=", while an empty channel list drops channels.
        urls.add(source.buildUrl("https://h/app/sse", "", List.of()).toExternalForm());
        assertEquals(List.of("https://h/app/sse?last_event_id=0000000042&channels=home,politik",
                "https://h/app/sse?v=2&last_event_id=0000000042&channels=home", "https://h/app/sse?channels=home",
                "https://h/app/sse?last_event_id="), urls);
    }
}
