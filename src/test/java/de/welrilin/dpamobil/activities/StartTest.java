package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welrilin.dpamobil.FeedServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends FeedServerTestSupport {
    @Test
    public void launcherShowsTheHomeFeed() {
        EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        waitFor("the home feed", () -> activity.getFeed() != null && activity.getFeed().hasContent()
                && activity.getMasterFragment().getListAdapter().getCount() > 3);
        assertEquals("Nachrichten", String.valueOf(activity.getSupportActionBar().getTitle()));
    }
}
