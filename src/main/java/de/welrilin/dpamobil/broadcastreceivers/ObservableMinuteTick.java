/*
 * Registers a receiver for the system's minute tick broadcast as soon as it is constructed and, on
 * each broadcast, reports a change to its observers with NOTIFICATION_TIME_TICK as the argument.
 * The receiver is created lazily and then reused, so finalize unregisters the same instance that
 * the constructor registered.
 */
package de.welrilin.dpamobil.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.welrilin.domain.utils.ObservableWithWeakReferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a {@link BroadcastReceiver} for time ticks and notifies observers on each tick.
 * 
 *
 */
public class ObservableMinuteTick extends ObservableWithWeakReferences {
	
	public static final String NOTIFICATION_TIME_TICK = "NotificationTimeTick";
	
	protected static final Logger log = LoggerFactory.getLogger(ObservableMinuteTick.class);
	protected BroadcastReceiver broadcastReceiver;
	protected final Context context;
	
	/**
	 * Create.
	 * @param context The application context (may not be destroyed).
	 */
	public ObservableMinuteTick(final Context context) {
		super();
		this.context = context;
		// The context keeps the receiver registered for as long as this object lives, so it must
		// outlive it.
		context.registerReceiver(getBroadcastReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	@Override
	protected void finalize() throws Throwable {
		// getBroadcastReceiver returns the one stored instance, which is the receiver registered
		// in the constructor.
		getContext().unregisterReceiver(getBroadcastReceiver());
		super.finalize();
	}
	
	public Context getContext() {
		return context;
	}
	
	public BroadcastReceiver getBroadcastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(final Context context, final Intent intent) {
					log.debug("#time #tick received.");
					// Each tick is reported as a change carrying the tick constant.
					setChanged();
					notifyObservers(NOTIFICATION_TIME_TICK);
				}
			};
		}
		return broadcastReceiver;
	}

	
}
