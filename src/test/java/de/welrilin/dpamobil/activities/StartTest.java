/*
 * Tests starting the app at its launcher screen. The home feed shows section headers and entries
 * with category, date and thumbnail, and its date follows time ticks. Scrolling loads pages 2 to
 * 4, a section header opens the section, and a double tap shows a control row that moves the
 * section. The new order is kept in preferences and survives a relaunch. Without a reachable
 * server, the list stays empty with its spinner up. The static helpers launch the screen from the
 * manifest, wait for the last loaded page, read rows, and drive taps on the list and the control
 * row.
 */
package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.R;
import de.welrilin.dpamobil.adapter.FeedAdapter;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageCache;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageViewObservingCache;
import de.welrilin.dpamobil.uiwidgets.textview.RelativeDateTextView;

import feedserver.FeedServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1-J4: the start with the home feed, paging, opening a section, the section order. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends FeedServerTestSupport {

    /** The screen is touched, as on a phone (outside touch mode a list keeps a keyboard selection in view). */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** The launcher activity of the manifest, started with the launcher's intent. */
    static ActivityController<EntryListActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent the launcher would use checks that the manifest's launcher activity is the
        // entry list.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EntryListActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned unstarted, so each test chooses how far to drive the
        // lifecycle.
        return Robolectric.buildActivity(EntryListActivity.class, intent);
    }

    /** Waits until the list's feed has loaded and the list has hidden its footer spinner. */
    static EntryListActivity loaded(EntryListActivity activity) {
        // Unlike the search tests, this waits for the last page and the hidden footer spinner, so
        // it also covers pages loaded while scrolling.
        waitFor("the feed", () -> activity.getFeed().hasContent() && reported(activity.getFeed().lastFeedPage())
                && activity.findViewById(R.id.footer_spinner).getVisibility() == View.GONE);
        return activity;
    }

    static ListView list(EntryListActivity activity) {
        return activity.getMasterFragment().getListView();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The labels of the section headers (and control row) in list order. */
    static List<String> sections(FeedAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ItemWithUniqueId item = adapter.getItem(i);
            // Anything that is not an entry is a section header or the control row, so their
            // labels give the section order.
            if (!item.isEntry()) labels.add(item.getSectionLabel());
        }
        return labels;
    }

    @Test
    public void launcherShowsItsListWithTheSpinnerWhileTheFeedIsUnreachable() {
        // The finally block restarts the server on the same port for the following tests.
        server.stop();
        try {
            // The app's singleton is the application Robolectric created.
            assertSame(RuntimeEnvironment.getApplication(), DPAMobileApplication.getInstance());
            EntryListActivity activity = launch().setup().get();
            waitFor("the failed load", () -> activity.getFeed().firstFeedPage().hasLoadingFailure());
            assertTrue(list(activity).isShown());
            assertEquals(0, activity.getMasterFragment().getListAdapter().getCount());
            // After the failed load the list stays empty and the footer spinner stays visible.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_spinner).getVisibility());
        } finally {
            server = FeedServer.start(PORT);
        }
    }

    @Test
    public void launcherShowsTheHomeFeed() {
        // Only create and start run here, so nothing posted to the main looper has run yet.
        ActivityController<EntryListActivity> controller = launch().create().start();
        EntryListActivity activity = controller.get();
        // The load reports on the main looper, which has not run yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_spinner).getVisibility());
        loaded(controller.postCreate(null).resume().visible().get());
        assertEquals("Nachrichten", String.valueOf(activity.getSupportActionBar().getTitle()));

        ListView list = list(activity);
        // Row 0 is the first section's header and row 1 its first entry.
        assertEquals("Politik", text(list.getChildAt(0), R.id.itemSectionTitle));
        View row = list.getChildAt(1);
        assertEquals("Bundestag beschließt Haushalt für 2027", text(row, R.id.itemEntryTitle));
        assertEquals("Inland", text(row, R.id.itemEntryCategory));
        RelativeDateTextView date = row.findViewById(R.id.itemEntryUpdated);
        // The row's date is the entry's update time from the feed.
        assertEquals(Instant.parse("2026-12-17T09:00:00Z"), date.getDate().toInstant());
        date.setText("");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // After the text is cleared, only the row's handling of ACTION_TIME_TICK can fill it again
        // once the looper has run.
        assertNotEquals("", date.getText().toString());

        ImageViewObservingCache thumbnail = row.findViewById(R.id.itemEntryThumbnail);
        ImageCache icons = DPAMobileApplication.getInstance().getIconImageCache();
        // The thumbnail asks for the 120 pixel variant of p01's first picture.
        assertEquals(server.url("/img/p01-1-120.png"), thumbnail.getImage().getUrlString());
        // The cache has the picture before the thumbnail is told of it on the main looper. Each bound row loads and
        // decodes it anew, and parallel decodes may report out of order: the thumbnail shows the picture, not always
        // the cache's last bitmap of it.
        waitFor("the thumbnail", () -> icons.hasBitmapForImage(thumbnail.getImage()) && thumbnail.getDrawable() instanceof BitmapDrawable shown
                && shown.getBitmap() != thumbnail.getMissingImageBitmap() && shown.getBitmap().sameAs(icons.getBitmapForImage(thumbnail.getImage())));

        // Without its view (as on the back stack) the list keeps its timer, whose ticks skip the spinner.
        TextView info = activity.getInformationTextView();
        // The info view is made visible so that a hiding tick can be seen.
        info.setVisibility(View.VISIBLE);
        // Detaching destroys the fragment's views, while its timer keeps running.
        activity.getSupportFragmentManager().beginTransaction().detach(activity.getMasterFragment()).commitNow();
        waitFor("a tick of the list's timer", () -> info.getVisibility() == View.GONE);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() {
        // The count taken before launching limits the request check below to this test's requests.
        int before = server.requests().size();
        EntryListActivity activity = loaded(launch().setup().get());
        Feed feed = activity.getFeed();
        ListView list = list(activity);
        assertTrue(feed.hasNextPage());
        scrollToTheLastPage(list, feed);
        loaded(activity);
        List<String> home = server.articleIds("home");
        // Compared as sets, the loaded entries and the server's home articles hold the same ids.
        assertEquals(new HashSet<>(home), feed.getEntries().stream().map(Entry::getId).collect(Collectors.toSet()));
        // Each article has one row and each section one header row; footer rows are left out of
        // the count.
        assertEquals(home.size() + feed.getSectionCount(), list.getAdapter().getCount() - list.getFooterViewsCount());
        // Each next page is fetched exactly once and in order, and nothing after page 4 is
        // fetched.
        assertEquals(Arrays.asList("GET /app/home.json", "GET /app/home.json?page=2", "GET /app/home.json?page=3", "GET /app/home.json?page=4"),
                server.requests().stream().skip(before).filter(r -> r.startsWith("GET /app/home.json")).collect(Collectors.toList()));
    }

    static void scrollToTheLastPage(ListView list, Feed feed) {
        waitFor("the last page", () -> {
            // Each poll selects the last row again, which makes the list ask for the next page.
            // The wait ends once the last page has content and no further page exists.
            list.setSelection(list.getCount() - 1);
            return feed.lastFeedPage().hasContent() && !feed.hasNextPage();
        });
    }

    @Test
    public void tapOnASectionHeaderOpensTheSectionUnderTheBreadcrumb() {
        EntryListActivity home = loaded(launch().setup().get());
        ListView list = list(home);
        // Position 0 is the first section header, so the click opens that section.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor("the section's screen", () -> shadowOf(home).peekNextStartedActivity() != null);

        // The intent the click started is used to build the section's own screen.
        EntryListActivity section = loaded(Robolectric.buildActivity(EntryListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get());
        assertEquals(server.url("/app/sections/politik.json"), section.getFeed().getUrlString());
        assertEquals("Politik", String.valueOf(section.getSupportActionBar().getTitle()));
        // The home feed's title becomes the subtitle as a breadcrumb.
        assertEquals("Nachrichten", String.valueOf(section.getSupportActionBar().getSubtitle()));
        assertEquals("Bundestag beschließt Haushalt für 2027", text(list(section).getChildAt(0), R.id.itemEntryTitle));
    }

    @Test
    public void doubleTapOnASectionHeaderMovesTheSectionAndTheOrderIsKept() {
        ActivityController<EntryListActivity> controller = launch().setup();
        EntryListActivity home = loaded(controller.get());
        ListView list = list(home);
        FeedAdapter adapter = home.getMasterFragment().getListAdapter();
        List<String> start = sections(adapter);
        // Two clicks on a header bring up the control row for that section.
        doubleTap(list, 0);
        assertTrue(adapter.hasControlRow());
        // {button, index of the first section afterwards}
        int[][] steps = {{R.id.itemButtonDown, 1}, {R.id.itemButtonTop, 0}, {R.id.itemButtonDown, 1}, {R.id.itemButtonDown, 2}, {R.id.itemButtonUp, 1}};
        for (int[] step : steps) {
            // The control row moves with its section, so it is looked up anew for each step.
            controlRow(list, adapter).findViewById(step[0]).performClick();
            // The order changes on the click itself, before the looper runs.
            assertEquals(step[1], sections(adapter).indexOf(start.get(0)));
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper has run, the control row still shows the moved section.
            assertEquals(start.get(0), text(controlRow(list, adapter), R.id.itemSectionTitle));
        }
        List<String> moved = sections(adapter);
        assertEquals(Arrays.asList(start.get(1), start.get(0)), moved.subList(0, 2));
        // The stored order matches the section URLs of the reordered feed.
        assertEquals(home.getFeed().getSectionUrls(), DPAMobileApplication.getInstance().getSectionOrderFromPreferences(home.getFeed()));
        // The control row is dismissed before scrolling, so the next double tap shows a new one.
        tapControlRow(list, adapter);

        // Further down the whole feed, the control row comes and goes in place of its header.
        scrollToTheLastPage(list, home.getFeed());
        // The list position of the header for the section at index 2.
        int third = home.getFeed().findSectionPosition(2);
        list.setSelection(third);
        // Selecting the header and running the looper makes its row a child of the list, which
        // doubleTap needs.
        shadowOf(Looper.getMainLooper()).idle();
        doubleTap(list, third);
        assertEquals(moved.get(2), text(controlRow(list, adapter), R.id.itemSectionTitle));
        tapControlRow(list, adapter);
        // Scrolled off screen, the control row goes without its slide.
        doubleTap(list, third);
        // The list scrolls to whichever end lies farther from that header, so the control row's
        // view leaves the screen.
        list.setSelection(third > list.getCount() / 2 ? 0 : list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Off screen the control row has no child view, so controlRow gives null.
        assertNull(controlRow(list, adapter));
        home.getMasterFragment().hideControlRowWithAnimation();
        // Even without a visible slide, the adapter drops its control row.
        waitFor("the control row to go", () -> !adapter.hasControlRow());

        controller.pause().stop().destroy();
        forgetFeeds();
        // The relaunched list shows the sections in the moved order.
        assertEquals(moved, sections(loaded(launch().setup().get()).getMasterFragment().getListAdapter()));
    }

    static View controlRow(ListView list, FeedAdapter adapter) {
        // Child views are counted from the first visible position; getChildAt returns null when
        // the row is off screen.
        return list.getChildAt(adapter.getControlRowIndex() - list.getFirstVisiblePosition());
    }

    static void doubleTap(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Two item clicks in a row count as a double tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // The looper runs the work the clicks posted, such as showing the control row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the control row slides it out. */
    static void tapControlRow(ListView list, FeedAdapter adapter) {
        // The index is read before the click, which removes the row.
        int index = adapter.getControlRowIndex();
        list.performItemClick(controlRow(list, adapter), index, list.getItemIdAtPosition(index));
        waitFor("the control row to slide out", () -> !adapter.hasControlRow());
    }
}
