package de.welrilin.domain.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the object strongly reachable for ttlMs after creation or prolong, after which only the
 * weak reference remains. A TTL of 0 keeps it strong until expire or clear.
 */
public class WeakReferenceWithTTL<T> extends WeakReference<T> {
	
	/**
	 * Shared by all instances: two daemon threads run every expiry task, so they never keep the
	 * process alive.
	 */
	static protected final ScheduledThreadPoolExecutor Executor = new ScheduledThreadPoolExecutor(2, runnable -> {
		final Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	final static protected Logger log = LoggerFactory.getLogger(WeakReferenceWithTTL.class);

	volatile protected ScheduledFuture<?> future;
	volatile protected T strongSlot;
	final protected long ttlMs;

	public WeakReferenceWithTTL(T object, ReferenceQueue<? super T> q, long ttlMillis) {
		super(object, q);
		strongSlot = object;
		ttlMs = ttlMillis;
		if (0 != ttlMillis)
			initTTLRunnable(ttlMillis);
	}

	public WeakReferenceWithTTL(T object, long ttlMillis) {
		super(object);
		strongSlot = object;
		ttlMs = ttlMillis;
		if (0 != ttlMillis)
			initTTLRunnable(ttlMillis);
		
	}

	protected void initTTLRunnable(long ttlMillis) {
		future = Executor.schedule(() -> {
			log.debug("#TTL runnable: #nulling #strong reference: {}", strongSlot);
			// The task drops its own future handle together with the strong reference.
			future = null;
			strongSlot = null;
		}, ttlMillis, TimeUnit.MILLISECONDS);
		log.debug("#TTL runnable: #scheduled: {}", strongSlot);		
	}

	@Override
	public String toString() {
		return super.toString() + (isStrong() ? "<#strong>" :"<#weak>");
	}
	
	public boolean isStrong() {
		return strongSlot != null;
	}
	
	/**
	 * Cancels a pending TTL runnable, drops the strong reference
	 * and clears the weak reference.
	 */
	@Override
	public void clear() {
		expire();
		super.clear();
	}

	public void expire() {
		ScheduledFuture<?> f = future;
		if (f != null)
			f.cancel(false);
		strongSlot = null;
	}

	/**
	 * Prolong the expiration slot of the current object
	 * by the time fixed during creation.
	 * 
	 * Prolonging is only effective if the current reference
	 * is strong.
	 */
	public void prolong() {
		T strong = strongSlot;
		ScheduledFuture<?> f = future;
		if (f != null && strong != null) {
			// cancel(false) does not interrupt a task that is already running.
			f.cancel(false);
		}
		
		// A TTL of 0 keeps the reference strong, so there is nothing to schedule.
		if (strong != null && 0 != ttlMs) {
			initTTLRunnable(ttlMs);
			// Restore the value read at the start in case the old task nulled the slot after that
			// read.
			strongSlot = strong;
		}
	}
}
