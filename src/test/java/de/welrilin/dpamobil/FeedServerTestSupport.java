package de.welrilin.dpamobil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.items.ItemWithUniqueId;
import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.domain.loadable.LoadableStore;
import de.welrilin.domain.sse.ChannelCollectors;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.EntrySlideActivity;
import de.welrilin.dpamobil.activities.EntrySlidePageFragment;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageCache;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewObservingEntry;

import feedserver.FeedServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base of the app's Robolectric tests: runs the stand-in feed server at the port of the app's
 * start URL, lets each test start the application from the manifest anew, and waits for the
 * app's loads, which run on worker threads and report on the main looper.
 */
public abstract class FeedServerTestSupport {
    public static final int PORT = 18443;
    protected static FeedServer server;

    @BeforeClass
    public static void startServer() {
        server = FeedServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forgetApplication() {
        finishLoads();
        // Robolectric makes a new application for every test in one class loader, while the app
        // allows one instance per process.
        ChannelCollectors.forget(DPAMobileApplication.getInstance());
        DPAMobileApplication.setInstance(null);
        forgetFeeds();
    }

    /**
     * Waits until the loads that the test left running on worker threads (the loader tasks' pool, the decoding of
     * pictures and the live events handed on by the event source) have ended and reported on the main looper, while the
     * test's application still exists: a later report would run while Robolectric sets up the next test, before its
     * application is created. The quiet must hold on two turns in a row, as a worker that has just taken a task from the
     * queue counts as active only a moment later, and the event thread is quiet once a no-op queued on the turn before
     * has run.
     */
    private static void finishLoads() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        List<ThreadPoolExecutor> executors = new ArrayList<>(List.of((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR));
        for (ImageCache cache : List.of(app.getGalleryImageCache(), app.getIconImageCache()))
            executors.add((ThreadPoolExecutor) hiddenField(ImageCache.class, "executor", cache));
        ExecutorService events = app.hasEventSource() ? (ExecutorService) app.getEventSource().getSingleThreadExecutor() : null;
        Future<?>[] eventsBefore = {CompletableFuture.completedFuture(null)};
        int[] quietTurns = {0};
        waitWithTheClockStopped("the test's loads to end", () -> {
            boolean quiet = executors.stream().allMatch(pool -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
                    && eventsBefore[0].isDone() && shadowOf(Looper.getMainLooper()).isIdle();
            if (events != null) eventsBefore[0] = events.submit(() -> { });
            return (quietTurns[0] = quiet ? quietTurns[0] + 1 : 0) >= 2;
        });
    }

    /**
     * Empties the feed store, as a new process starts without feeds. The lists of a test keep
     * running (their spinner timers hold their feeds), so expiring alone may leave a feed loaded
     * with another test's credentials in the store.
     */
    public static void forgetFeeds() {
        Feed.Store.expire();
        ((Map<?, ?>) hiddenField(LoadableStore.class, "holdersMap", Feed.Store)).clear();
    }

    /** The value of a field that the app keeps to itself. */
    private static Object hiddenField(Class<?> type, String name, Object owner) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public static void waitFor(final String what, final BooleanSupplier condition) {
        waitFor(what, condition, Duration.ofMillis(50));
    }

    /**
     * Runs the main looper until the condition holds, without moving its clock: delayed work, such as the
     * handling of a tap after the double-tap timeout, stays pending meanwhile.
     */
    public static void waitWithTheClockStopped(final String what, final BooleanSupplier condition) {
        waitFor(what, condition, Duration.ZERO);
    }

    private static void waitFor(final String what, final BooleanSupplier condition, final Duration step) {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True once the page is not loading and its load has been reported on the main looper: a loader thread marks the
     * page changed when it sets the content, and the report to the page's observers clears the mark.
     */
    public static boolean reported(FeedPage page) {
        return !page.isLoading() && !page.hasChanged();
    }

    /**
     * Scrolls the list to the row of the entry with this id and taps it as a user would; returns the row's position.
     * A page that arrives while the list scrolls moves the row, so its position is read again until the row is on screen.
     */
    public static int tapEntry(EntryListActivity list, String id) {
        ListView listView = list.getMasterFragment().getListView();
        int[] selected = {-1};
        BooleanSupplier onScreen = () -> {
            int now = positionOf(list, id);
            if (now >= 0 && now != selected[0]) listView.setSelection(selected[0] = now);
            return now >= 0 && listView.getFirstVisiblePosition() <= now && listView.getChildAt(now - listView.getFirstVisiblePosition()) != null;
        };
        do waitFor("the row of " + id + " on screen", onScreen); while (!onScreen.getAsBoolean());
        int position = selected[0];
        listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position,
                listView.getItemIdAtPosition(position));
        return position;
    }

    /** The list's position of the entry with this id, or -1. */
    public static int positionOf(EntryListActivity list, String id) {
        if (list.getFeed() == null || !list.getFeed().hasContent()) return -1;
        for (int i = 0; i < list.getMasterFragment().getListAdapter().getCount(); i++) {
            ItemWithUniqueId item = list.getMasterFragment().getListAdapter().getItem(i);
            if (item.isEntry() && ((Entry) item).getId().equals(id)) return i;
        }
        return -1;
    }

    /** Starts the launcher list, taps the entry and starts the article pager it asks for; waits for the article's page. */
    public static EntrySlideActivity openArticle(String id) {
        EntryListActivity list = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        tapEntry(list, id);
        waitFor("the article pager to be started", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        EntrySlideActivity slide = Robolectric.buildActivity(EntrySlideActivity.class, intent).setup().get();
        waitFor("the article of " + id, () -> articleView(slide) != null && articleView(slide).getEntry().getId().equals(id)
                && shadowOf(articleView(slide)).getLastLoadDataWithBaseURL() != null);
        return slide;
    }

    /** The web view of the article pager's current page, or null while the pager has none. */
    public static WebViewObservingEntry articleView(EntrySlideActivity slide) {
        EntrySlidePageFragment pager = slide.getSlidePageFragment();
        if (pager.getViewPager() == null || pager.getPagerAdapter().getCount() == 0) return null;
        for (int i = 0; i < pager.getViewPager().getChildCount(); i++) {
            WebViewObservingEntry web = pager.getViewPager().getChildAt(i).findViewById(R.id.entry_detail);
            Entry shown = pager.getPagerAdapter().getEntry(pager.getViewPager().getCurrentItem());
            if (web.getEntry().getUrlString().equals(shown.getUrlString())) return web;
        }
        return null;
    }

    /** The absolute URL of the first link in the article's loaded HTML whose href ends so, as the web view resolves it. */
    public static String articleLink(WebViewObservingEntry web, String hrefEnd) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        for (Element a : Jsoup.parse(page.data, page.baseUrl).select("a[href]"))
            if (a.attr("href").endsWith(hrefEnd)) return a.attr("abs:href").isEmpty() ? a.attr("href") : a.attr("abs:href");
        throw new AssertionError("no link ending in " + hrefEnd);
    }
}
