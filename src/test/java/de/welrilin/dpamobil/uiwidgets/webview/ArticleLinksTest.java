/*
 * Calls the article web view's client directly. In the first test, links in article p01 are passed
 * to shouldOverrideUrlLoading, and each started intent is checked: the section list, a mail with
 * the article title as subject, a geo map and the browser. Then come an unresolvable link and HTTP
 * authentication for two hosts. The second test runs a table of map-link forms through a newly
 * built client with no geocoder present and compares the resulting data URIs.
 */
package de.welrilin.dpamobil.uiwidgets.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import de.welrilin.domain.feeds.Feed;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.EntrySlideActivity;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;

/** J7: links in an article, as its web view hands them to the app's client. */
@RunWith(RobolectricTestRunner.class)
public class ArticleLinksTest extends FeedServerTestSupport {
    @Test
    public void linksOpenTheSubFeedTheMailerTheMapOrTheBrowser() {
        EntrySlideActivity slide = openArticle("p01");
        WebViewObservingEntry web = articleView(slide);
        // The shadow returns the client that the app set on this web view.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A true return means the web view does not load the link itself; the intent is then read
        // from the activity's started list.
        assertTrue(client.shouldOverrideUrlLoading(web, articleLink(web, "#cmd-navigate-to-subfeed")));
        Intent subFeed = shadowOf(slide).getNextStartedActivity();
        assertEquals(EntryListActivity.class.getName(), subFeed.getComponent().getClassName());
        // The sub-feed link opens a new entry list whose feed URL is the politik section on the
        // server.
        assertEquals(server.url("/app/sections/politik.json"), subFeed.getStringExtra(Feed.KEY_FEED_URLSTRING));

        assertTrue(client.shouldOverrideUrlLoading(web, articleLink(web, "@nachrichten.example")));
        Intent mail = shadowOf(slide).getNextStartedActivity();
        assertEquals("mailto:redaktion@nachrichten.example", mail.getDataString());
        // The mail's subject is the article's title.
        assertEquals("Bundestag beschließt Haushalt für 2027", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(client.shouldOverrideUrlLoading(web, articleLink(web, "title=Reichstag")));
        Intent map = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A map link becomes a geo URI with latitude and longitude, followed by the title in
        // parentheses as the label.
        assertEquals("geo:0,0?q=52.5186,13.3762(Reichstag)", map.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, articleLink(web, "/artikel/p01")));
        Intent other = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // Any other link goes to the browser as an absolute URL on the site's host.
        assertEquals("https://nachrichten.example/artikel/p01", other.getDataString());

        // A link that no installed app opens is dropped, the article stays.
        shadowOf(slide.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that no app resolves throws, yet this call
        // must not throw and still returns true.
        assertTrue(client.shouldOverrideUrlLoading(web, "itms-apps://itunes.example/app/id1"));

        // The app's credentials answer the realm only for the app's own host.
        String realm = ApplicationCredentials.getDefaultInstance().getRealm();
        List<String> answers = new ArrayList<>();
        // proceed records the user name and cancel records "cancelled", so the list keeps the
        // answers in call order.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String username, String password) { answers.add(username); }
            @Override public void cancel() { answers.add("cancelled"); }
        };
        // Both requests use the same realm; only the host differs, localhost against another host.
        client.onReceivedHttpAuthRequest(web, handler, "localhost", realm);
        client.onReceivedHttpAuthRequest(web, handler, "other.example", realm);
        assertEquals(List.of(ApplicationCredentials.getDefaultInstance().getUsername(), "cancelled"), answers);
    }

    @Test
    public void mapLinkFormsBecomeGeoIntentsOrStayWebLinks() {
        ShadowGeocoder.setIsPresent(false); // no geocoding service: addresses are handed on as text
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity and a newly built client keep the map rules apart from any article
        // loading.
        WebViewObservingEntry web = new WebViewObservingEntry(activity);
        WebViewClientUsingCredentialsAndURLLoadOverride client =
                new WebViewClientUsingCredentialsAndURLLoadOverride(ApplicationCredentials.getDefaultInstance());
        // Each row is an input link and the expected intent data. ll gives coordinates, q wins
        // over addr and drops title, and the comma in addr becomes %2C. A non-numeric ll, or a
        // link with only a title, stays a web link.
        String[][] forms = {
            {"https://maps.apple.com/?ll=48.2188,11.6247", "geo:0,0?q=48.2188,11.6247"},
            {"http://maps.apple.com/?q=Konzerthaus%20Hamburg&title=Konzert", "geo:0,0?q=Konzerthaus%20Hamburg"},
            {"https://maps.apple.com/?addr=Platz%20der%20Republik%201,%20Berlin", "geo:0,0?q=Platz%20der%20Republik%201%2C%20Berlin"},
            {"https://maps.apple.com/?q=Hamburg&addr=Berlin", "geo:0,0?q=Hamburg"},
            {"https://maps.apple.com/?ll=52.5,north", "https://maps.apple.com/?ll=52.5,north"},
            {"https://maps.apple.com/?title=Berlin", "https://maps.apple.com/?title=Berlin"},
        };
        for (String[] form : forms) {
            assertTrue(client.shouldOverrideUrlLoading(web, form[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The input link is the assertion message, so a failing row names itself.
            assertEquals(form[0], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(form[0], form[1], intent.getDataString());
        }
    }
}
