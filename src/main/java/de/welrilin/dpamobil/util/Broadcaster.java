/*
 * Sends one event at a time to the observers of a weak-reference observable. broadcast wraps the
 * initiator, aspect and payload in a BroadcastData. That object is exposed through getData only
 * while observers are being notified. A flag blocks nested broadcasts, and a lock on the instance
 * makes broadcasts from other threads wait.
 */
package de.welrilin.dpamobil.util;

import de.welrilin.domain.utils.ObservableWithWeakReferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Broadcast events to all observers.
 * @param <T> type of object data to be broadcast.  */
public class Broadcaster<T> extends ObservableWithWeakReferences {
    protected static final Logger log = LoggerFactory.getLogger(Broadcaster.class);

    // ======================================================================

    protected boolean isBroadcasting = false;

    /**
     * This is true only while observers are running inside broadcast.
     */
    public boolean isBroadcasting() { return isBroadcasting; }

    protected void setBroadcasting(final boolean isBroadcasting) { this.isBroadcasting = isBroadcasting; }

    // ----------------------------------------------------------------------

    protected BroadcastData<T> data = null;

    /** @return the broadcastData */
	public BroadcastData<T> getData() { return data; }

    // ----------------------------------------------------------------------

    public void broadcast(final Object initiator, final Object aspect, T object) {
        // The lock can be re-entered, so an observer that broadcasts again on the same thread gets
        // past it. The flag check below then throws IllegalStateException.
        synchronized (this) {
            if (isBroadcasting()) { throw new IllegalStateException("Broadcast is in progress: no recursion allowed."); }
            setBroadcasting(true);
            super.setChanged();	// Observers are only notified when marked as changed
            try {
                // Observers can read the current event through getData during notification.
                // Outside a broadcast, getData returns null.
                this.data = new BroadcastData<T>(initiator, aspect, object);
                log.debug("#starting #broadcast. data: {}", this.data);
                super.notifyObservers(this.data);
            } finally {
                // The cleanup runs even when an observer throws, so a failed broadcast does not
                // leave the flag set and block every later call.
                this.data = null;
                setBroadcasting(false);
                log.debug("#finished #broadcast.");
            }
        }
    }

	/** Data sent by the {@link Broadcaster} */
	public static final class BroadcastData<T>
    {
		public final Object initiator;

		public Object getInitiator() { return this.initiator; }

    	// ------------------------------

      	public final T object;

      	public T getObject() { return this.object; }

      	// ------------------------------

		public final Object aspect;

      	public Object getAspect() { return this.aspect; }

      	// ------------------------------

	    protected BroadcastData(Object initiator, Object aspect, T object) {
	    	// The arguments arrive as initiator, aspect, object but are stored in a different
	    	// order. Callers must pass aspect second.
	    	super();
	        this.initiator = initiator;
	        this.object = object;
	        this.aspect = aspect;
	    }

	    // ------------------------------

        @Override
        public String toString() { return super.toString() + "<initiator=" + getInitiator() + " aspect=" + getAspect() + " object=" + getObject() + ">"; }
    }
}
