/*
 * Tests the picture gallery opened from an article. Following the article's gallery link starts
 * the grid and, on top of it, the detail pager at the chosen picture. The detail shows a counter
 * and a caption, and loads the picture with auth headers. Tapping the picture toggles its
 * overlays, and tapping a grid cell starts the detail at that cell. A second test removes an
 * article's pictures and checks that the failed page stops loading.
 */
package de.welrilin.dpamobil.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntrySlideActivity;
import de.welrilin.dpamobil.uiwidgets.webview.WebViewObservingEntry;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: the picture gallery opened from an article: full-screen pager over the grid. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends FeedServerTestSupport {
    /** The pager's page for the picture at this position. */
    static GalleryDetailFragment page(GalleryDetailActivity detail, int position) {
        // The pager holds fragments for several pages, so the page is found by its position; null
        // means no fragment for it exists.
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (f instanceof GalleryDetailFragment && ((GalleryDetailFragment) f).getPosition() == position)
                return (GalleryDetailFragment) f;
        return null;
    }

    @Test
    public void galleryLinkOpensGridAndPagerAtThePicture() {
        EntrySlideActivity slide = openArticle("p01");
        WebViewObservingEntry web = articleView(slide);
        // A true return means the app handles the link itself instead of loading it in the web
        // view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, articleLink(web, "#cmd-show-images-starting-at-1")));
        Intent detailIntent = shadowOf(slide).getNextStartedActivity(); // started last, on top of the grid
        // The grid's intent is the next one taken, after the detail's.
        Intent gridIntent = shadowOf(slide).getNextStartedActivity();
        assertEquals(GalleryMainActivity.class.getName(), gridIntent.getComponent().getClassName());

        GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class, detailIntent).setup().get();
        // Zero-based position 1 is the second of two pictures, shown one-based as "2 / 2".
        assertEquals(1, detail.getViewPager().getCurrentItem());
        assertEquals("2 / 2", ((TextView) detail.findViewById(R.id.gallery_top_textview)).getText().toString());
        assertEquals("<p>Die Regierungsbank während der Debatte. Foto: Archiv</p>",
                shadowOf(detail.getOverlayBottomWebView()).getLastLoadDataWithBaseURL().data);
        ImageView photo = page(detail, 1).getView().findViewById(R.id.gallery_detail_image);
        waitFor("the picture from Glide", () -> photo.getDrawable() != null);
        // The headers of the last request for the second picture's image, matched by path prefix.
        Map<String, String> headers = server.lastHeaders("/img/p01-2-");
        // The picture request carries Basic authorization and the app header; the headers are
        // printed if it fails.
        assertTrue(headers.toString(), headers.get("Authorization").startsWith("Basic ") && headers.containsKey("X-DNL-App"));

        View top = detail.findViewById(R.id.gallery_overlay_layout_top), bottom = detail.findViewById(R.id.gallery_overlay_layout_bottom);
        photo.performClick();
        // One tap fades both overlays to alpha 0, the next brings them back to 0.8.
        waitFor("the overlays to hide", () -> top.getAlpha() == 0f && bottom.getAlpha() == 0f);
        photo.performClick();
        waitFor("the overlays to show", () -> top.getAlpha() == 0.8f && bottom.getAlpha() == 0.8f);

        GalleryMainActivity grid = Robolectric.buildActivity(GalleryMainActivity.class, gridIntent).setup().get();
        RecyclerView cells = grid.getRecyclerView();
        waitFor("both cells", () -> cells.getChildCount() == 2);
        View second = cells.getChildAt(1);
        // The tap goes to the middle of the second cell.
        float x = second.getX() + second.getWidth() / 2f, y = second.getY() + second.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap.
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent tapped = shadowOf(grid).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), tapped.getComponent().getClassName());
        // The default of -1 makes a missing position extra fail the check.
        assertEquals(1, tapped.getIntExtra(GalleryMainActivity.KEY_IMAGE_MODELS_EXTRA_POS, -1));
    }

    @Test
    public void aPictureThatFailsToLoadKeepsNoSpinnerUp() {
        EntrySlideActivity slide = openArticle("s01");
        WebViewObservingEntry web = articleView(slide);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, articleLink(web, "#cmd-show-images-starting-at-1")));
        Intent detailIntent = shadowOf(slide).getNextStartedActivity();
        // Deleted before the detail is built, so loading its picture fails.
        server.deleteArticle("s01"); // and with it its pictures
        // Only requests made after this point count below.
        int before = server.requests().size();
        GalleryDetailActivity detail = Robolectric.buildActivity(GalleryDetailActivity.class, detailIntent).setup().get();
        GalleryDetailFragment failed = page(detail, 1);
        // The wait needs both the request for the second picture and the page's spinner to be
        // gone.
        waitFor("the picture's failure", () -> server.requests().stream().skip(before).anyMatch(r -> r.startsWith("GET /img/s01-2-"))
                && !failed.isResourceLoading());
    }
}
