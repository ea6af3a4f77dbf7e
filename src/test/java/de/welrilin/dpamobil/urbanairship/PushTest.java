/*
 * Two tests of the push integration. In the first, tags gathered from loaded feeds must reach the
 * push manager, a reload with no new tag must send nothing again, and a login through the
 * credentials web form must turn on push and user notifications. In the second, a received push
 * broadcast must be logged with its alert. Opening its notification, with or without an action
 * button, must start the entry list in a new task.
 */
package de.welrilin.dpamobil.urbanairship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import de.welrilin.domain.loadable.FeedPage;
import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.FeedServerTestSupport;
import de.welrilin.dpamobil.activities.EntryListActivity;
import de.welrilin.dpamobil.activities.credentials.CredentialsActivity;
import de.welrilin.dpamobil.gallery.R;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends FeedServerTestSupport {
    @Test
    public void feedTagsReachThePushManagerAndLoginTurnsPushOn() {
        PushTagsCollector.getDefaultInstance().reset(); // the collector outlives the application between tests
        PushManager push = UAirship.shared().getPushManager();
        // Both push and user notifications must be off before any login.
        assertFalse(push.isPushEnabled() || push.isUserNotificationsEnabled());

        EntryListActivity home = Robolectric.buildActivity(EntryListActivity.class).setup().get();
        waitFor("the home feed's push tags", () -> !push.getTags().isEmpty());
        // The home feed's tags, with "android" among them, form the whole expected set.
        assertEquals(Set.of("breaking", "politik", "wirtschaft", "sport", "kultur", "android"), push.getTags());
        // The set object is kept so the reload can be checked by identity.
        Set<String> sent = push.getTags();
        FeedPage before = home.getFeed().firstFeedPage();
        home.getFeed().refresh();
        // The reload is recognised by a second home request, a new first page object and loading
        // having ended.
        waitFor("the reload", () -> server.requests().stream().filter("GET /app/home.json"::equals).count() == 2
                && home.getFeed().firstFeedPage() != before && !home.getFeed().isLoading());
        assertSame(sent, push.getTags()); // no new tag, nothing sent again

        home.startCredentialsActivity();
        // The login activity is built from the intent the list started, so it receives the same
        // extras.
        CredentialsActivity login = Robolectric.buildActivity(CredentialsActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        WebView form = login.findViewById(R.id.credentials_webview);
        // The form's client receives an action URL with user name and password in its query, as
        // the login page would send it.
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "action://login?username=anna&password=anna-secret");
        waitFor("the login", () -> push.isPushEnabled());
        assertTrue(push.isUserNotificationsEnabled());

        // Opening the premium section feed must add its tag to those already sent.
        Intent section = new Intent(home, EntryListActivity.class).putExtra(de.welrilin.domain.feeds.Feed.KEY_FEED_URLSTRING,
                server.url("/app/sections/premium.json"));
        Robolectric.buildActivity(EntryListActivity.class, section).setup();
        waitFor("the new tag", () -> push.getTags().contains("premium"));
        assertTrue(push.getTags().contains("android")); // the reloaded home feed may have sent its tags again by now
    }

    @Test
    public void aPushIsReceivedAndOpeningItStartsTheList() {
        DPAMobileApplication app = DPAMobileApplication.getInstance();
        Bundle payload = new Bundle();
        payload.putString(PushMessage.EXTRA_ALERT, "Eilmeldung aus dem Test");
        // The bundle carries the alert text, and the notification id is passed as an extra beside
        // it.
        Intent push = new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED).putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE_BUNDLE, payload)
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, 7);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The only trace checked is the receiver's log line with the message and
        // notificationPosted=true.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("message=Eilmeldung aus dem Test, notificationPosted=true")));

        // Both opened intents copy the push intent with the opened action; the second also names
        // an action button.
        for (Intent opened : new Intent[] {new Intent(push).setAction(AirshipReceiver.ACTION_NOTIFICATION_OPENED),
                new Intent(push).setAction(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_ACTION_BUTTON_ID, "read")}) {
            app.sendBroadcast(opened);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(EntryListActivity.class.getName(), started.getComponent().getClassName());
            // The NEW_TASK bit is checked by masking, so other flags may be set too. The bit is
            // needed because the start comes from the application context, not from an activity.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
