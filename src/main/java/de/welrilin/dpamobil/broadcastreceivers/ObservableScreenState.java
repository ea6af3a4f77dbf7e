/*
 * Tracks whether the screen is on and tells observers when that flips. The constructor registers
 * one lazily created receiver for screen on, screen off and user present broadcasts, then seeds
 * the state from the power manager through setScreenOn. The receiver calls setScreenOn only when
 * an action would change the stored state, so repeated broadcasts are ignored. Every change stamps
 * a new date, shifts the old one into previousChangedDate and notifies observers with
 * NOTIFICATION_SCREEN_ON or NOTIFICATION_SCREEN_OFF.
 */
package de.welrilin.dpamobil.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import de.welrilin.domain.utils.ObservableWithWeakReferences;
import de.welrilin.dpamobil.util.Fix;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a {@link BroadcastReceiver} for screen on/off events and notifies observers on changes.
 * 
 *
 */
public class ObservableScreenState extends ObservableWithWeakReferences {
	
	public static final String NOTIFICATION_SCREEN_ON = "NotificationScreenOn";
	public static final String NOTIFICATION_SCREEN_OFF = "NotificationScreenOff";
	
	protected final static Logger log = LoggerFactory.getLogger(ObservableScreenState.class);
	protected BroadcastReceiver broadcastReceiver;
	protected final Context context;
	protected boolean isScreenOn;
	protected Date lastChangedDate, previousChangedDate;

	/**
	 * Create.
	 * @param context The context, referenced as long as we exist!
	 */
	public ObservableScreenState(final Context context) {
		super();
		// A null context fails here, before any receiver is registered.
		Objects.requireNonNull(context);
		this.context = context;
		// The same receiver is registered three times, each time with its own single-action
		// filter.
		getContext().registerReceiver(getBroadcastReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
		getContext().registerReceiver(getBroadcastReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
		getContext().registerReceiver(getBroadcastReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
		log.debug("#screen #state observable created.");
		final PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
		// Seeding through setScreenOn also sets lastChangedDate, so it is non-null after
		// construction, while previousChangedDate stays null until the first real change.
		setScreenOn(Fix.isScreenOn(pm));
	}
	
	@Override
	protected void finalize() throws Throwable {
		getContext().unregisterReceiver(getBroadcastReceiver());
		super.finalize();
	}
	
	public BroadcastReceiver getBroadcastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(final Context context, final Intent intent) {
					// A user present broadcast counts as screen on. For example, screen on
					// followed by user present gives one change, and the second broadcast falls
					// through to the debug log.
					if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && !isScreenOn()) {
						setScreenOn(true);
					}
					else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !isScreenOn()) {
						setScreenOn(true);
					}
					else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && isScreenOn()) {
						setScreenOn(false);
					}
					else {
						log.debug("#onReceive fell through");
					}
				}
			};
		}
		return broadcastReceiver;
	}


	/**
	 * @return Date of last changed event.
	 */
	public Date getLastChangedDate() {
		return lastChangedDate;
	}

	/**
	 * @param lastChangedDate Date of last changed event.
	 */
	public void setLastChangedDate(final Date lastChangedDate) {
		// Dates shift by one slot: after changes at t1 and t2, last is t2 and previous is t1.
		this.previousChangedDate = this.lastChangedDate;
		this.lastChangedDate = lastChangedDate;
	}

	/**
	 * @return Date of previous changed event.
	 */
	public Date getPreviousChangedDate() {
		return previousChangedDate;
	}

	public Context getContext() {
		return context;
	}

	/** Valid after assigning a value, see {@link #setScreenOn(boolean)}. */
	public boolean isScreenOn() {
		return isScreenOn;
	}

	protected void setScreenOn(final boolean isScreenOn) {
		// State and date are set before notifying, so observers that read isScreenOn or
		// getLastChangedDate during the notification see the new values.
		this.isScreenOn = isScreenOn;
		setLastChangedDate(new Date());
		setChanged();
		log.debug("#screen #state changed. #on is: {}", isScreenOn());
		if (isScreenOn()) {
			notifyObservers(NOTIFICATION_SCREEN_ON);
		}
		else {
			notifyObservers(NOTIFICATION_SCREEN_OFF);
		}
	}
	
}
