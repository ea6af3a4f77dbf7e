/*
 * Fills the icon and gallery image caches, through the entry list and ten direct gallery requests.
 * It then calls the application's onTrimMemory at rising levels. After each level it checks the
 * gallery cache size against 5, 2, 1 and 0 MB and the icon cache against 1 and 0.5 MB. It also
 * checks at which level the icon resolver's content description is rebuilt. awaitDecodes lets each
 * cache's decoding threads finish before any size is read.
 */
package de.welrilin.dpamobil.uiwidgets.imageview;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.domain.loadable.Image;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrimMemoryTest extends FeedServerTestSupport {
    /**
     * Sizes in the assertions are compared with lruCache.size() against multiples of this many
     * bytes.
     */
    static final int MB = 1024 * 1024;

    /**
     * Waits until the cache has put every picture handed to it: a task that waits on each of its threads starts only
     * after all earlier ones have ended. Pictures are handed in on the main looper alone, which stays still until the
     * trims are checked.
     */
    static void awaitDecodes(ImageCache cache) throws Exception {
        // The cast to ThreadPoolExecutor is needed to read the core pool size; an executor of
        // another type would make it throw ClassCastException.
        int threads = ((ThreadPoolExecutor) cache.executor).getCorePoolSize();
        CountDownLatch onEveryThread = new CountDownLatch(threads);
        List<Future<Boolean>> waiting = new ArrayList<>();
        for (int i = 0; i < threads; i++)
            waiting.add(cache.executor.submit(() -> { onEveryThread.countDown(); return onEveryThread.await(30, TimeUnit.SECONDS); }));
        // get() blocks until each task ends and rethrows any exception thrown inside it.
        for (Future<Boolean> task : waiting) assertTrue(task.get());
    }

    @Test
    public void trimMemoryShrinksTheImageCachesAndClearsTheIconResolver() throws Exception {
        EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        ImageCache icons = app.getIconImageCache(), gallery = app.getGalleryImageCache();
        // One icon is enough to show that the list has started decoding; awaitDecodes later lets
        // the rest finish.
        waitFor("the list's icons", () -> icons.lruCache.size() > 0);
        List<Image> pictures = new ArrayList<>(); // ten pictures of about 0.5 MB each, as the gallery shows them
        for (String id : server.articleIds("home").subList(0, 10)) {
            Image picture = new Image(server.url("/img/" + id + "-1-448.png"), null, null);
            // The return value is not used: the call only starts loading the picture into the
            // gallery cache.
            gallery.getBitmapForImage(picture);
            pictures.add(picture);
        }
        waitFor("the pictures", () -> pictures.stream().allMatch(gallery::hasBitmapForImage));
        // More than 5 MB in use guarantees that the first trim level has to shrink the gallery
        // cache.
        assertTrue(gallery.lruCache.size() > 5 * MB);
        Entry entry = activity.getFeed().getEntries().get(0);
        // The description is taken before the trims so that later calls can be compared with it by
        // identity.
        Object description = app.getIconResolver().imageContentDescription(entry);
        awaitDecodes(icons);
        awaitDecodes(gallery);
        // The ten become the most recently used pictures: hits are touched, one pushed out meanwhile is decoded again.
        pictures.forEach(gallery::getBitmapForImage);
        awaitDecodes(gallery);

        // UI_HIDDEN shrinks the gallery cache to at most 5 MB but keeps some pictures in it.
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        assertTrue(gallery.lruCache.size() <= 5 * MB && gallery.lruCache.size() > 0);
        app.onTrimMemory(TRIM_MEMORY_MODERATE);
        assertTrue(gallery.lruCache.size() <= 2 * MB && gallery.lruCache.size() > 0);
        // At MODERATE the resolver still returns the very same description object.
        assertSame(description, app.getIconResolver().imageContentDescription(entry));
        app.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        assertTrue(gallery.lruCache.size() <= MB && gallery.lruCache.size() > 0 && icons.lruCache.size() <= MB);
        // After RUNNING_LOW the resolver builds a new description object, so the earlier one was
        // dropped.
        assertNotSame(description, app.getIconResolver().imageContentDescription(entry));
        app.onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(icons.lruCache.size() <= MB / 2);
        // At RUNNING_CRITICAL the gallery cache is emptied, while icons are only cut to half a
        // megabyte.
        assertEquals(0, gallery.lruCache.size());
    }
}
