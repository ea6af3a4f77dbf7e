/*
 * Reacts to Airship push events. A received push is logged after the base class has handled it.
 * Opening a notification, either by its body or by an action button, goes through the base handler
 * and then starts EntryListActivity itself. Both open callbacks share startActionMain, so they
 * behave the same.
 */
package de.welrilin.dpamobil.urbanairship;

import android.content.Context;
import android.content.Intent;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import de.welrilin.dpamobil.activities.EntryListActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom subclass of {@link AirshipReceiver} able to handle push notifications.
 */
public class PushIntentReceiver
extends AirshipReceiver
{
	protected static final Logger log = LoggerFactory.getLogger(PushIntentReceiver.class);

	// ======================================================================

	@Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted)
    {
    	super.onPushReceived(context, message, notificationPosted);
    	// Only the alert text is logged, not the whole message.
    	log.info("#ua #push #received. message={}, notificationPosted={}", message.getAlert(), notificationPosted);
    }

	// ----------------------------------------------------------------------

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo)
    {
    	super.onNotificationOpened(context, notificationInfo);
		log.info("#ua #push opened.");
    	startActionMain(context);
		// The base class result is ignored, and true is returned once this code has started the
		// activity itself.
		return true;
    }

	// ----------------------------------------------------------------------

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo)
    {
    	super.onNotificationOpened(context, notificationInfo, actionButtonInfo);
		log.info("#ua #push action opened.");
    	// An action button press leads to the same activity as a tap on the notification body.
    	startActionMain(context);
		return true;
    }

	// ----------------------------------------------------------------------

    /**
     * Starts the main activity.
     * @param context The current context.
     */
	protected void startActionMain(Context context) {
	    // The explicit class means the intent goes straight to EntryListActivity; ACTION_MAIN only
	    // labels it.
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	    mainIntent.setClass(context, EntryListActivity.class);
	    // The receiver's context is not an Activity, and Android needs FLAG_ACTIVITY_NEW_TASK to
	    // start an activity from such a context.
	    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(mainIntent);
	}

}
