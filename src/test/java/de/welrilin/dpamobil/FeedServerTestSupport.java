package de.welrilin.dpamobil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.domain.loadable.LoadableStore;
import de.welrilin.domain.sse.ChannelCollectors;

import feedserver.FeedServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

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
        // Robolectric makes a new application for every test in one class loader, while the app
        // allows one instance per process.
        ChannelCollectors.forget(DPAMobileApplication.getInstance());
        DPAMobileApplication.setInstance(null);
        forgetFeeds();
    }

    /**
     * Empties the feed store, as a new process starts without feeds. The lists of a test keep
     * running (their spinner timers hold their feeds), so expiring alone may leave a feed loaded
     * with another test's credentials in the store.
     */
    public static void forgetFeeds() {
        Feed.Store.expire();
        try {
            final Field holders = LoadableStore.class.getDeclaredField("holdersMap");
            holders.setAccessible(true);
            ((Map<?, ?>) holders.get(Feed.Store)).clear();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
