/*
 * Starts the launcher list from the manifest's launch intent and waits until the first feed page
 * and the thumbnails of the rows on screen have arrived. It then prints the action bar's titles
 * and one line per adapter row, and draws the window into a PNG. The feed server is started only
 * when nothing accepts a connection on the port, and only a server started here is stopped in the
 * finally block. All waiting goes through FeedServerTestSupport.waitFor, which runs the main
 * looper in 50 ms steps and fails after 30 seconds.
 */
package de.welrilin.dpamobil;

import static de.welrilin.dpamobil.FeedServerTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.test.platform.app.InstrumentationRegistry;

import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.adapter.FeedAdapter;
import de.welrilin.dpamobil.uiwidgets.imageview.ImageViewObservingCache;

import feedserver.FeedServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (not part of `mvn test`; run with `mvn -q test -Phome-screen`): the
 * application from the manifest and its launcher list against the stand-in feed server (started
 * here unless one already listens on the port). Prints what the screen shows and writes
 * target/screenshot-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeScreenExample {
    @Test
    public void showHomeScreen() throws Exception {
        // Set before the activity is built, so that its views start out in touch mode rather than
        // in keyboard-navigation mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        FeedServer server = null;
        // The socket only probes the port: if the connection succeeds, something already listens
        // there, and try-with-resources closes the socket at once.
        try (Socket probe = new Socket("localhost", FeedServerTestSupport.PORT)) {
            System.out.println("Using the feed server already running on port " + FeedServerTestSupport.PORT);
        } catch (IOException notRunning) {
            // When the port is in use, server stays null, which is what keeps the finally block
            // from stopping a server this run did not start.
            server = FeedServer.start(FeedServerTestSupport.PORT);
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launch intent from the package manager brings up the same activity and extras as
            // a tap on the app's icon.
            EntryListActivity activity = Robolectric.buildActivity(EntryListActivity.class, launcher).setup().get();
            ListView list = activity.getMasterFragment().getListView();
            // All four parts must hold on one check; the footer spinner must be gone too, so that
            // the screenshot does not catch it half-loaded.
            waitFor("the home feed and its thumbnails", () -> activity.getFeed().hasContent() && !activity.getFeed().isLoading()
                    && activity.findViewById(R.id.footer_spinner).getVisibility() == View.GONE && thumbnailsLoaded(list));

            ActionBar bar = activity.getSupportActionBar();
            System.out.println("Title:    " + bar.getTitle());
            System.out.println("Subtitle: " + bar.getSubtitle());
            FeedAdapter adapter = activity.getMasterFragment().getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // getView with a null convertView inflates a fresh row for every position, so rows
                // below the screen are printed as well; "%3d" pads the index, so row 7 prints as "
                // 7 " followed by its texts joined with " | ".
                System.out.println(String.format("%3d %s", i, String.join(" | ", texts(adapter.getView(i, null, list)))));
            }

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out decor view, and drawing fills it with real
            // pixels because the class runs in native graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot-home.png")) {
                // PNG is lossless, so the quality of 100 has no effect; FileOutputStream throws if
                // the target directory does not exist.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot-home.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            if (server != null) server.stop();
        }
    }

    /** Every thumbnail on screen shows a picture from the icon cache. */
    static boolean thumbnailsLoaded(ListView list) {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        // Only the rows currently laid out as children are checked, not every adapter row, and an
        // empty list counts as loaded.
        for (int i = 0; i < list.getChildCount(); i++) {
            View thumbnail = list.getChildAt(i).findViewById(R.id.itemEntryThumbnail);
            if (thumbnail instanceof ImageViewObservingCache) {
                ImageViewObservingCache view = (ImageViewObservingCache) thumbnail;
                // A thumbnail that has no image to show does not hold up the wait; only an image
                // whose bitmap is not yet in the icon cache does.
                if (view.hasImage() && !app.getIconImageCache().hasBitmapForImage(view.getImage())) return false;
            }
        }
        return true;
    }

    /** The visible, non-empty texts of a row, in layout order. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // A view that is INVISIBLE or GONE drops its whole subtree, so the texts of a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
