package de.welrilin.dpamobil.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.welrilin.domain.loadable.Entry;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.credentials.CredentialsActivity;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;
import de.welrilin.dpamobil.gallery.R;
import de.welrilin.dpamobil.urbanairship.PushTagsCollector;

import feedserver.FeedServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends FeedServerTestSupport {

    /** Opens the Premium section's list as a tap on its section header does. */
    static ActivityController<EntryListActivity> openPremium() {
        // The intent names the activity, the view action and the section's feed URL, so the list
        // opens the Premium section directly.
        Intent section = new Intent(DPAMobileApplication.getInstance(), EntryListActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(de.welrilin.domain.feeds.Feed.KEY_FEED_URLSTRING, server.url("/app/sections/premium.json"));
        return Robolectric.buildActivity(EntryListActivity.class, section).setup();
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView && view.isShown())
            return (WebView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static Intent loginIntent(EntryListActivity premium) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later peek sees
        // only activities started after this one.
        waitFor("the login form to be opened", () -> shadowOf(premium).peekNextStartedActivity() != null);
        return shadowOf(premium).getNextStartedActivity();
    }

    static CredentialsActivity form(Intent intent) {
        // The form is built from the list's intent alone, apart from the list, and is ready once
        // its web view has received the form's HTML through loadData.
        CredentialsActivity credentials = Robolectric.buildActivity(CredentialsActivity.class, intent).setup().get();
        WebView webView = credentials.findViewById(R.id.credentials_webview);
        waitFor("the form", () -> shadowOf(webView).getLastLoadData() != null);
        return credentials;
    }

    static String js(CredentialsActivity credentials) {
        // The form shows state and error messages by calling functions in its page, so the last
        // evaluated script carries what the user would see.
        return shadowOf((WebView) credentials.findViewById(R.id.credentials_webview)).getLastEvaluatedJavascript();
    }

    static void go(CredentialsActivity credentials, String url) {
        WebView webView = credentials.findViewById(R.id.credentials_webview);
        // Calls the client's URL hook directly, as a link or form submit in the page would; its
        // return value is not checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loginHintOpensTheFormOnceAndCloseCancels() {
        // The controller is kept so that the same list can be recreated later, as on a rotation.
        ActivityController<EntryListActivity> controller = openPremium();
        EntryListActivity premium = controller.get();
        Intent intent = loginIntent(premium);
        TextView info = premium.getInformationTextView();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(premium.getString(R.string.info_please_login), info.getText().toString());
        // The login form's intent carries the server's login URL as its data.
        assertEquals(server.url("/app/login"), intent.getDataString());

        // After recreation the hint must come back, but with no second login form, since the first
        // intent was already taken off the queue by loginIntent.
        premium = controller.recreate().get();
        TextView hint = premium.getInformationTextView();
        waitFor("the hint again", () -> hint.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(premium).peekNextStartedActivity());

        CredentialsActivity credentials = form(intent);
        WebView webView = credentials.findViewById(R.id.credentials_webview);
        // The form is loaded as base64 data, so it is decoded before its HTML is checked.
        String html = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("function fill(") && html.contains("<input autocapitalize=off"));
        // With no credentials stored, the form is filled with four empty strings.
        assertEquals("fill('', '', '', '')", js(credentials));

        go(credentials, "action://close");
        assertTrue(credentials.isFinishing());
        // Closing cancels: the form finishes and returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(credentials).getResultCode());
    }

    static long loginRequests() {
        // Each logged request starts with its method and path, so this counts the GETs of the
        // login URL, whatever their query.
        return server.requests().stream().filter(r -> r.startsWith("GET /app/login")).count();
    }

    static void expectError(CredentialsActivity credentials, String login, int error) {
        go(credentials, "action://login?" + login);
        // The error string also serves as the wait's label, so a timeout names the message that
        // never appeared.
        waitFor(credentials.getString(error), () -> js(credentials).contains(credentials.getString(error)));
    }

    static String basic(String userAndPassword) {
        // Builds the value of an HTTP Basic Authorization header; NO_WRAP keeps the base64 on one
        // line, as a header requires.
        return "Basic " + Base64.encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void loginChecksInputThenAsksTheServerAndKeepsTheCredentialsEncrypted() {
        EntryListActivity premium = openPremium().get();
        // A tag collected before login, used to check after the login that collected tags are
        // reset.
        PushTagsCollector.getDefaultInstance().addTags(List.of("vor-login"));
        Intent intent = loginIntent(premium);
        CredentialsActivity credentials = form(intent);
        // The login request count is taken before the three input errors, which must be caught on
        // the device without asking the server.
        long asked = loginRequests();
        expectError(credentials, "username=&password=anna-secret", R.string.credentials_username_field_required);
        expectError(credentials, "username=anna&password=", R.string.credentials_password_field_required);
        expectError(credentials, "username=anna&password=anna", R.string.credentials_password_to_short);
        assertEquals(asked, loginRequests());
        // This input passes the local checks, so the server answers it and rejects the wrong
        // password.
        expectError(credentials, "username=anna&password=ben-secret-42", R.string.credentials_wrong);
        // With the server stopped, the same form must report a connection error instead of a wrong
        // password.
        server.stop();
        try {
            expectError(credentials, "username=anna&password=anna-secret", R.string.credentials_connection_error);
        } finally {
            // Restarted on the same port and stored in the shared static, so the rest of the test
            // and stopServer use the new instance.
            server = FeedServer.start(PORT);
        }

        go(credentials, "action://login?username=anna&password=anna-secret");
        waitFor("the login", credentials::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(credentials).getResultCode());
        SharedPreferences preferences = DPAMobileApplication.getInstance().getPreferences();
        assertEquals("anna", preferences.getString(ApplicationCredentials.KEY_USERNAME, null));
        // The default is the plain password, so the assertion also fails when no password was
        // stored at all.
        assertNotEquals("anna-secret", preferences.getString(ApplicationCredentials.KEY_PASSWORD, "anna-secret"));
        assertFalse(PushTagsCollector.getDefaultInstance().getAllTagsCollected().contains("vor-login")); // tags reset

        // The form's result is delivered to the list by hand, as the two activities were built
        // separately.
        shadowOf(premium).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("the protected feed", () -> !premium.getFeed().getEntries().isEmpty());
        // The feed request after login carries the credentials just entered.
        assertEquals(basic("anna:anna-secret"), server.lastHeaders("/app/sections/premium.json").get("Authorization"));
        assertEquals(View.GONE, premium.getInformationTextView().getVisibility());
    }

    @Test
    public void storedCredentialsAreReadBackAndSentOnTheNextStart() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
        credentials.setUsername("ben");
        credentials.setPassword("ben-secret-42");
        app.savePreferences(); // what a login stores
        credentials.revertToInitialCredentials(); // the process ends
        app.initCredentials(); // the next start

        // Requests before this point are skipped below, so only those of this start are checked.
        int before = server.requests().size();
        Robolectric.buildActivity(EntryListActivity.class).setup();
        waitFor("a feed and a picture", () -> {
            List<String> requests = server.requests().stream().skip(before).collect(Collectors.toList());
            // Waits until this start has fetched both the home feed and some image, as both kinds
            // of request must carry the headers.
            return requests.stream().anyMatch(r -> r.startsWith("GET /app/home.json")) && requests.stream().anyMatch(r -> r.startsWith("GET /img/"));
        });
        for (String path : new String[] {"/app/home.json", "/img/"}) {
            // The feed request and the image request each carry the stored credentials and the
            // app's X-DNL-App header.
            assertEquals(basic("ben:ben-secret-42"), server.lastHeaders(path).get("Authorization"));
            assertEquals(app.getXDNLApp(), server.lastHeaders(path).get("X-DNL-App"));
        }
        assertTrue(app.getXDNLApp().startsWith("Android, " + app.getPackageName() + ", "));
    }

    @Test
    public void storedPasswordsOfOlderVersionsAreEncryptedAndUndecryptableOnesReverted() {
        SharedPreferences preferences = DPAMobileApplication.getInstance().getPreferences();
        ApplicationCredentials credentials = ApplicationCredentials.getDefaultInstance();
        // Writes a plain password with no KEY_USE_AES flag set.
        preferences.edit().putString(ApplicationCredentials.KEY_USERNAME, "ben").putString(ApplicationCredentials.KEY_PASSWORD, "ben-secret-42").commit();
        // Reading returns the plain password, then sets the flag and writes the password back
        // encrypted, as the next two assertions check.
        credentials.readFromPreferences(preferences);
        assertEquals("ben-secret-42", credentials.getPassword());
        assertTrue(preferences.getBoolean(ApplicationCredentials.KEY_USE_AES, false));
        assertNotEquals("ben-secret-42", preferences.getString(ApplicationCredentials.KEY_PASSWORD, null));

        // Any instance saves its own values.
        ApplicationCredentials other = new ApplicationCredentials();
        other.setUsername("carl");
        other.setPassword("carl-secret-7");
        // Saving from a separate instance writes to the same keys, which the default instance then
        // reads back.
        other.saveToPreferences(preferences);
        credentials.readFromPreferences(preferences);
        assertEquals("carl", credentials.getUsername());
        assertEquals("carl-secret-7", credentials.getPassword());

        // The key depends on the user name: under another one the password does not decrypt.
        preferences.edit().putString(ApplicationCredentials.KEY_USERNAME, "anna").commit();
        credentials.readFromPreferences(preferences);
        // A password that does not decrypt resets the credentials to their initial values and
        // removes the stored password.
        assertTrue(credentials.hasInitialValues());
        assertFalse(preferences.contains(ApplicationCredentials.KEY_PASSWORD));
    }
}
