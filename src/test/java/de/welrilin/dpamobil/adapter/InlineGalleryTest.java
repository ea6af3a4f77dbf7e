/*
 * Tests gallery rows in section lists, shown as pagers over their pictures. Each section screen is
 * opened from its feed URL and scrolled to its last row. The test then waits for the gallery pager
 * and for its pictures. In sport it checks that the page indicator follows the pager, and that a
 * tap opens the article of the picture shown.
 */
package de.welrilin.dpamobil.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.EntrySlideActivity;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.views.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: gallery entries show in the list as a pager of their pictures. */
@RunWith(RobolectricTestRunner.class)
public class InlineGalleryTest extends FeedServerTestSupport {
    @Test
    public void galleryRowsPageWithTheirIndicatorAndOpenTheShownPicture() {
        EntryListActivity pictures = sectionList("wirtschaft"); // w08: a show-images link
        // The wirtschaft gallery row pages over three pictures.
        assertEquals(3, galleryPager(pictures).getAdapter().getCount());

        EntryListActivity list = sectionList("sport"); // s07: an inline gallery feed
        ViewPager pager = galleryPager(list);
        // The indicator is a sibling of the pager in the same row.
        PageIndicatorView indicator = ((android.view.View) pager.getParent()).findViewById(R.id.itemPageIndicator);
        waitFor("three dots", () -> indicator.getNumberOfPages() == 3 && indicator.getCurrentPage() == 0);
        // Without smooth scrolling the page changes at once, so only the indicator's update is
        // awaited.
        pager.setCurrentItem(1, false);
        waitFor("the second dot", () -> indicator.getCurrentPage() == 1);

        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Down and up at the same point, 50 ms apart, make a tap rather than a swipe; since page 1
        // is showing, it opens the second picture.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("the article pager to be started", () -> shadowOf(list).peekNextStartedActivity() != null);
        EntrySlideActivity slide = Robolectric.buildActivity(EntrySlideActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The article view exists before it has loaded its HTML, so both are awaited.
        waitFor("the picture's article", () -> articleView(slide) != null && shadowOf(articleView(slide)).getLastLoadDataWithBaseURL() != null);
        // The opened entry is the second picture's own article.
        assertEquals("s07-bild-2", articleView(slide).getEntry().getId());
        assertTrue(shadowOf(articleView(slide)).getLastLoadDataWithBaseURL().data.contains("<h1>Flug</h1>"));
    }

    private static EntryListActivity sectionList(String section) {
        // The section is opened as a view of its feed URL, given in the extra.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(Feed.KEY_FEED_URLSTRING, server.url("/app/sections/" + section + ".json"));
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class, intent).setup().get();
        waitFor("the " + section + " list", () -> list.getFeed() != null && list.getFeed().hasContent() && reported(list.getFeed().firstFeedPage()));
        // Selecting the last row scrolls the later rows into view, so they are bound as child
        // views.
        list.getMasterFragment().getListView().setSelection(list.getMasterFragment().getListAdapter().getCount() - 1);
        return list;
    }

    private static ViewPager galleryPager(EntryListActivity list) {
        ListView listView = list.getMasterFragment().getListView();
        // A search of the ListView only covers bound rows, so the pager appears only once its row
        // has been laid out.
        waitFor("the gallery row", () -> listView.findViewById(R.id.itemGalleryPager) != null);
        ViewPager pager = listView.findViewById(R.id.itemGalleryPager);
        // The pager exists before its pictures are loaded, so its adapter is empty at first.
        waitFor("the gallery's pictures", () -> pager.getAdapter().getCount() > 0);
        return pager;
    }
}
