/*
 * Tests the settings screen and the preference that starts the event source. The first test reads
 * the two boolean preferences written at start, opens the settings from the list's menu, turns the
 * polling switch off and goes back to the list. The second test calls the application's start of
 * the event source with polling off, then on, and checks whether a source exists and a service was
 * started.
 */
package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.sse.PeriodicWatchDogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends FeedServerTestSupport {
    @Test
    public void theSettingsItemShowsBothSwitchesOnByDefault() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        String refreshKey = app.getString(R.string.pref_refresh_on_screen_on), pollingKey = app.getString(R.string.pref_sse_polling);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Reading with a default of false passes only if both values were stored as true.
        assertTrue(preferences.getBoolean(refreshKey, false) && preferences.getBoolean(pollingKey, false)); // written at start

        EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.entry_list_action_settings));
        // The menu click commits the fragment change through the main looper, which must run
        // before the fragment can be looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings fragment takes the place of the list in the master container.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.entry_list_master_container);
        SwitchPreferenceCompat refresh = settings.findPreference(refreshKey), polling = settings.findPreference(pollingKey);
        assertTrue(refresh.isChecked() && polling.isChecked());
        RecyclerView list = settings.getListView();
        // Exactly two rows are shown; the click below on the second row is expected to flip the
        // polling switch.
        assertEquals(2, list.getChildCount());

        list.getChildAt(1).performClick();
        // The default of true makes this fail if the key was not written.
        assertFalse(polling.isChecked() || preferences.getBoolean(pollingKey, true));
        activity.onBackPressed();
        // Back pops the settings fragment, so the list fragment is visible again.
        assertTrue(activity.getMasterFragment().isVisible());
    }

    @Test
    public void startingTheEventSourceOnResumeObeysThePollingSwitch() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        // apply updates the in-memory preferences at once, so the call below already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sse_polling), false).apply();
        app.eventuallyStartEventSource();
        assertFalse(app.hasEventSource());
        // With polling off, neither an event source nor a service comes up.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sse_polling), true).apply();
        app.eventuallyStartEventSource();
        assertTrue(app.hasEventSource());
        // With polling on, the started service is the periodic watchdog.
        assertEquals(PeriodicWatchDogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
