/*
 * Tests the share action of the article pager. The async loads are held in a paused executor, so
 * each step can check what happens before and after a load runs. Offline, sharing only shows a
 * loading toast and then a failure toast, and starts nothing. Online, it starts a chooser for a
 * mail whose HTML keeps the article text and title but not its styles, asides or ads. Paging to an
 * article without a mail variant hides the share item.
 */
package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.gallery.R;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J6: sharing an article by mail from the pager's menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareByMailTest extends FeedServerTestSupport {
    @Test
    public void shareSendsTheMailVariantOrSaysItDidNotLoad() {
        EntrySlideActivity slide = openArticle("p01");
        assertTrue(shadowOf(slide).getOptionsMenu().findItem(R.id.entry_share_action).isVisible());
        // Loads start when the test lets them, so the app cannot act before the variant is there.
        PausedExecutorService loads = new PausedExecutorService();
        // From here every AsyncTask waits in loads until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(loads);

        // The finally block restarts the server on the same port even if an assertion fails, so
        // the later steps and other tests have it.
        server.stop(); // offline: the variant cannot load
        try {
            shadowOf(slide).clickMenuItem(R.id.entry_share_action);
            // The loading toast comes straight from the click, before any load has run.
            assertEquals("Wird geladen …", ShadowToast.getTextOfLatestToast());
            loads.runAll();
            waitFor("the failure toast", () -> "Der Inhalt konnte nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(slide).peekNextStartedActivity());
        } finally {
            server = FeedServer.start(PORT);
        }

        shadowOf(slide).clickMenuItem(R.id.entry_share_action);
        // Nothing starts until the queued load of the mail variant has run.
        assertNull(shadowOf(slide).peekNextStartedActivity());
        loads.runAll();
        waitFor("the chooser", () -> shadowOf(slide).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Bundestag beschließt Haushalt für 2027", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String html = send.getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(html, html.contains("Der Bundesrat soll sich noch vor Weihnachten") && html.contains("<title>"));
        assertFalse(html, html.contains("<style") || html.contains("<aside") || html.contains("Werbung"));

        // Page 1 is the second article, p02.
        slide.getSlidePageFragment().getViewPager().setCurrentItem(1); // p02 has no mail variant
        loads.runAll();
        // The menu is updated only after that article's load, hence runAll and the wait.
        waitFor("the menu to follow", () -> !shadowOf(slide).getOptionsMenu().findItem(R.id.entry_share_action).isVisible());
    }
}
