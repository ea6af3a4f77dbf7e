/*
 * Tests the refresh that follows turning the screen on. An observer on the application's refresh
 * broadcaster records the aspect of each notification. Each run sends screen off, backdates the
 * change of screen state and sends screen on. After 10 minutes off, a deep refresh comes and the
 * home feed is loaded again. After 9 minutes off, a shallow refresh comes only if the event source
 * was opened at least 61 seconds ago, and with the preference off nothing comes even after 60
 * minutes.
 */
package de.welrilin.dpamobil.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.gallery.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnRefreshTest extends FeedServerTestSupport {
    private final List<Object> refreshes = new ArrayList<>();
    /**
     * The aspect is read from the broadcaster's current data when the notification arrives.
     */
    private final Observer recorder = (o, arg) -> refreshes.add(DPAMobileApplication.getInstance().getRefreshBroadcaster().getData().aspect);

    /** Turns the screen off, lets minutesOff pass (by dating the change back), and on again. */
    private List<Object> screenOffAndOn(int minutesOff) {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        app.getRefreshBroadcaster().addObserver(recorder);
        // Only the notifications of this off-and-on cycle are kept.
        refreshes.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The change is backdated after screen off, so screen on sees a gap of minutesOff; the
        // long factor keeps the product in milliseconds, e.g. 10 minutes gives 600000.
        app.getScreenState().setLastChangedDate(new Date(System.currentTimeMillis() - minutesOff * 60000L));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return refreshes;
    }

    @Test
    public void screenOnAfterALongGapReloadsTheOpenList() {
        EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        waitFor("the home feed", () -> activity.getFeed().hasContent() && reported(activity.getFeed().firstFeedPage()));
        FeedPage before = activity.getFeed().firstFeedPage();

        // A gap of 10 minutes yields exactly one notification, a deep refresh.
        assertEquals(List.of(DPAMobileApplication.NOTIFICATION_DEEP_REFRESH), screenOffAndOn(10));
        // Two requests, the first load and the reload, plus a new first page object, show that the
        // feed was loaded again.
        waitFor("the reload", () -> server.requests().stream().filter("GET /app/home.json"::equals).count() == 2
                && activity.getFeed().firstFeedPage() != before && !activity.getFeed().isLoading());
    }

    @Test
    public void aShortGapRefreshesOnlyAfterAnOldEventSourceAndNothingWithoutThePreference() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        // A gap of 9 minutes without an event source refreshes nothing.
        assertEquals(List.of(), screenOffAndOn(9)); // no event source
        app.getEventSource().setLastOpenedDate(new Date(System.currentTimeMillis() - 59000));
        assertEquals(List.of(), screenOffAndOn(9));
        // Opened 59 seconds ago gives nothing and 61 seconds gives a shallow refresh, so the limit
        // lies between them.
        app.getEventSource().setLastOpenedDate(new Date(System.currentTimeMillis() - 61000));
        assertEquals(List.of(DPAMobileApplication.NOTIFICATION_SHALLOW_REFRESH), screenOffAndOn(9));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_refresh_on_screen_on), false).apply();
        // With the preference off, even a gap of 60 minutes refreshes nothing.
        assertEquals(List.of(), screenOffAndOn(60));
    }
}
