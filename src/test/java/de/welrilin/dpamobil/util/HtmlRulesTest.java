/*
 * Checks the article rewrites of Fix.contentWithReplacements and the mail cleanup of
 * MailActivityLauncher.stripContent on small HTML samples, each compared with an exact string.
 */
package de.welrilin.dpamobil.util;

import static org.junit.Assert.assertEquals;

import de.welrilin.dpamobil.FeedServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTML rewrites of articles and mails. */
@RunWith(RobolectricTestRunner.class)
public class HtmlRulesTest extends FeedServerTestSupport {
    @Test
    public void articleRewritesTouchOnlyTheirTargets() {
        // Only the meta tag's content gains width=device-width; the same text inside a paragraph
        // stays as it is.
        assertEquals("<meta content=\"width=device-width, initial-scale=1.0\"><p>initial-scale=1.0</p>",
                Fix.contentWithReplacements("<meta content=\"initial-scale=1.0\"><p>initial-scale=1.0</p>"));
        // Only the fragment-only link starting with #cmd-show-images gets a leading "."; #top and
        // a link with a page path stay.
        assertEquals("<a href=\".#cmd-show-images-starting-at-2\">x</a><a href=\"#top\">y</a><a href=\"a.html#cmd-show-images\">z</a>",
                Fix.contentWithReplacements("<a href=\"#cmd-show-images-starting-at-2\">x</a><a href=\"#top\">y</a><a href=\"a.html#cmd-show-images\">z</a>"));
        // http becomes https in the src and in the link text, while the href, already https, is
        // left alone.
        assertEquals("<img src=\"https://a.example/1.png\"><a href=\"https://b.example/\">https://b.example/</a>",
                Fix.contentWithReplacements("<img src=\"http://a.example/1.png\"><a href=\"https://b.example/\">http://b.example/</a>"));
    }

    @Test
    public void mailCleanupDropsHeadStylesAndAsidesOnly() {
        String html = MailActivityLauncher.stripContent("<html><head><title>T</title><style>h1{}</style></head><body>"
                + "<style>p{}</style><div><aside>ad <b>now</b></aside><p>Text</p></div><aside>more</aside></body></html>");
        // Whitespace around line breaks is removed before the comparison, so the layout of
        // stripContent's output does not matter. The head style and both asides go, while the body
        // style stays.
        assertEquals("<html><head><title>T</title></head><body><style>p{}</style><div><p>Text</p></div></body></html>",
                html.replaceAll("\\s*\n\\s*", ""));
    }
}
