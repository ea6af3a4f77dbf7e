/*
 * Stand-in for the Urban Airship push library (class AirshipReceiver), written for this project
 * from the app's callers only (PushIntentReceiver subclasses it). It is no real push service:
 * nothing posts these broadcasts except whoever sends them by hand (e.g. a test).
 *
 * A BroadcastReceiver; onReceive dispatches by action:
 *   "com.urbanairship.push.RECEIVED" (ACTION_PUSH_RECEIVED)
 *       -> onPushReceived(context, message, notificationPosted)
 *   "com.urbanairship.push.OPENED" (ACTION_NOTIFICATION_OPENED)
 *       -> onNotificationOpened(context, notificationInfo), or, when the intent carries
 *          EXTRA_ACTION_BUTTON_ID, onNotificationOpened(context, notificationInfo, actionButtonInfo)
 * Other actions are ignored. Extras read from the intent:
 *   "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE" (EXTRA_PUSH_MESSAGE_BUNDLE), a Bundle: the
 *       push payload wrapped by PushMessage (absent: an empty Bundle);
 *   "com.urbanairship.push.NOTIFICATION_ID" (EXTRA_NOTIFICATION_ID), an int: the id of the
 *       posted notification; on a received push its presence means notificationPosted == true;
 *   "com.urbanairship.push.EXTRA_ACTION_BUTTON_ID" (EXTRA_ACTION_BUTTON_ID), a String: the id of
 *       the tapped action button, only on an opened notification.
 * The base callbacks do nothing; the onNotificationOpened variants return false (not handled).
 */
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_ACTION_BUTTON_ID = "com.urbanairship.push.EXTRA_ACTION_BUTTON_ID";

    /** The opened notification: its push message and notification id. */
    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }
    }

    /** The tapped action button of an opened notification: its id. */
    public static class ActionButtonInfo {
        private final String buttonId;

        ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_PUSH_RECEIVED.equals(action)) {
            onPushReceived(context, pushMessageOf(intent), intent.hasExtra(EXTRA_NOTIFICATION_ID));
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            final NotificationInfo notificationInfo =
                    new NotificationInfo(pushMessageOf(intent), intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
            final String buttonId = intent.getStringExtra(EXTRA_ACTION_BUTTON_ID);
            if (buttonId != null) {
                onNotificationOpened(context, notificationInfo, new ActionButtonInfo(buttonId));
            } else {
                onNotificationOpened(context, notificationInfo);
            }
        }
    }

    private static PushMessage pushMessageOf(Intent intent) {
        final Bundle bundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        return new PushMessage(bundle != null ? bundle : new Bundle());
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }
}
