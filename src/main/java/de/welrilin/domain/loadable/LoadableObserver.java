/*
 * Queues callbacks for the end of one AbstractLoadable's load and runs them when the loadable
 * notifies success or failure. While the loadable is loading, a callback is queued. Once loading
 * is over, the callback runs at once only when the outcome matches. update() runs the matching
 * queue, clears both queues, and asks the loadable to drop this observer. The state check and all
 * queue access share the observer's lock.
 */
package de.welrilin.domain.loadable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadableObserver implements Observer {
	protected final AbstractLoadable loadable;
	protected final List<Runnable> didLoadRunnables = new ArrayList<>();
	protected final List<Runnable> didNotLoadRunnables = new ArrayList<>();
	protected static final Logger Logger = LoggerFactory.getLogger(LoadableObserver.class);
	
	public LoadableObserver(AbstractLoadable loadable) {
		this.loadable = loadable;
		loadable.addObserver(this);
	}
	
	public AbstractLoadable getLoadable() {
		return this.loadable;
	}
	
	public void onDidLoad(Runnable runnable) {
		synchronized(this) {
			// If loading has ended with a failure, a success callback is dropped, not queued or
			// run.
			if (this.getLoadable().isLoading()) {
				Logger.debug("Starting #runnable later (on success).");
				this.didLoadRunnables.add(runnable);
			} else {
				// never get here while loading
				if (!this.getLoadable().hasLoadingFailure()) {
					Logger.debug("Starting #runnable immediately (success).");
					runnable.run();
				}
			}
		}
	}
	
	protected void runDidLoadRunnables() {
		Logger.debug("Running success #runnables.");
		synchronized (this) {			
			for (Runnable runnable : this.didLoadRunnables) {
				runnable.run();
			}
			// Both queues are cleared because a load ends with one outcome, so the pending failure
			// callbacks are discarded.
			this.didLoadRunnables.clear();
			this.didNotLoadRunnables.clear();
		}
	}
	
	public void onDidNotLoad(Runnable runnable) {
		synchronized(this) 
		{
			if (getLoadable().isLoading()) {
				Logger.debug("Starting #runnable later (on failure).");
				didNotLoadRunnables.add(runnable);
			} else {
				// never get here while loading
				if (getLoadable().hasLoadingFailure()) {
					Logger.debug("Starting #runnable immediately (failure).");
					runnable.run();
				}
			}
		}
	}
	
	protected void runDidNotLoadRunnables() {
		Logger.debug("Running failure #runnables.");
		synchronized (this) {
			for (Runnable runnable : this.didNotLoadRunnables) {
				runnable.run();
			}
			this.didLoadRunnables.clear();
			this.didNotLoadRunnables.clear();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The notification constants are matched by reference, so any other payload or observable
		// is ignored.
		if ((observable == this.getLoadable()) && (data == AbstractLoadable.NOTIFICATION_DID_LOAD)) {
			Logger.debug("Received success #notification.");	
			this.runDidLoadRunnables();
			this.getLoadable().deleteObserverAfterUpdates(this);
		} else if ((observable == this.getLoadable()) && (data == AbstractLoadable.NOTIFICATION_DID_NOT_LOAD)) {
			Logger.debug("Received failure #notification.");
			this.runDidNotLoadRunnables();
			this.getLoadable().deleteObserverAfterUpdates(this);
		}
	}
}
