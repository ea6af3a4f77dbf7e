package de.welrilin.domain.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This is an adapted version of {@link Observable} to use weak references
 * for its observers.
 * 
 * You may simply change your imports from
 * {@code java.util.Observable} to
 * {@code de.welrilin.domain.utils.ObservableWithWeakReferences}.
 * 
 */
public class ObservableWithWeakReferences extends Observable {

	/**
	 * Shared unmodifiable placeholder. Comparing against it by identity tells whether this
	 * instance already owns a mutable list, so it must never be added to.
	 */
	protected static final List<WeakReference<Observer>> EmptyObserverList = Collections
			.unmodifiableList(new ArrayList<WeakReference<Observer>>());
	protected List<WeakReference<Observer>> observerList;
	protected List<Observer> deleteLaterList;

	{
		observerList = EmptyObserverList;
		deleteLaterList = null;
	}

	protected List<WeakReference<Observer>> getObserverList() {
		return observerList;
	}

	/**
	 * Returns the observers that are still reachable.
	 * 
	 * This is not a synchronized operation!
	 * 
	 * @return list of live observers
	 */
	public List<Observer> getObservers() {
		List<WeakReference<Observer>> list = getObserverList();

		List<Observer> result = new ArrayList<Observer>(observerList.size());
		for (WeakReference<Observer> observerReference : list) {
			Observer observer = observerReference.get();
			if (observer != null) {
				result.add(observer);
			}
		}

		return result;
	}

	protected boolean hasInstanceObserverList() {
		return observerList != EmptyObserverList;
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public int countObservers() {
		synchronized (this) {
			int observerCount = 0;
			for (WeakReference<Observer> observer : getObserverList()) {
				// Cleared references are not counted, so the result can shrink without
				// deleteObserver being called.
				observerCount += observer.get() == null ? 0 : 1;
			}

			return observerCount;
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public void addObserver(Observer observer) {
		synchronized (this) {
			for (WeakReference<Observer> observerReference : getObserverList()) {
				// Duplicates are found by identity among live referents, so adding the same
				// observer twice has no effect.
				if (observer == observerReference.get()) {
					return;
				}
			}

			// The shared empty list is unmodifiable, so it is replaced by an own list before the
			// first add.
			if (!hasInstanceObserverList())
				observerList = new ArrayList<WeakReference<Observer>>();
			observerList.add(new WeakReference<Observer>(observer));
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public void deleteObserver(Observer observer) {
		synchronized (this) {
			List<WeakReference<Observer>> tobeManipulated = getObserverList();
			int i = 0;
			for (WeakReference<Observer> observerReference : tobeManipulated) {
				if (observer == observerReference.get()) {
					// Removing inside the for-each works only because the loop returns at once.
					// Continuing would throw ConcurrentModificationException.
					tobeManipulated.remove(i);
					return;
				}
				i += 1;
			}
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	public void deleteObserverAfterUpdates(Observer o) {
		synchronized (this) {
			if (deleteLaterList == null)
				deleteLaterList = new ArrayList<Observer>();

			// Deferred removal lets an observer unregister from inside update without changing the
			// list being iterated under the same reentrant lock.
			deleteLaterList.add(o);
		}
	}

	/**
	 * This is NOT a synchronized operation.
	 */
	protected void deleteObserversAfterUpdate() {
		// The unlocked check skips locking when nothing is pending. It is repeated under the lock.
		if (deleteLaterList != null) {
			synchronized (this) {
				if (deleteLaterList != null) {
					for (Observer o : deleteLaterList) {
						deleteObserver(o);
					}
					deleteLaterList = null;
				}
			}
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public void setChanged() {
		synchronized (this) {
			super.setChanged();
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public void deleteObservers() {
		synchronized (this) {
			if (hasInstanceObserverList()) {
				getObserverList().clear();
				deleteLaterList = null;
			}
		}
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	public void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * This is a synchronized operation.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void notifyObservers(Object arg) {
		synchronized (this) {
			// Apply removals queued before this notification, so those observers are not called.
			deleteObserversAfterUpdate();

			if (hasChanged()) {
				// A copy, so that an observer may add observers during update.
				for (WeakReference<Observer> observerReference : new ArrayList<>(getObserverList())) {
					Observer observer = observerReference.get();
					if (observer != null) {
						observer.update(this, arg);
					}
				}

				// Apply removals queued by observers during update, then drop cleared references.
				deleteObserversAfterUpdate();
				this.compact();
				// A setChanged made by an observer during update is cleared here as well.
				clearChanged();
			}
		}
	}

	/**
	 * This is a synchronzed operation.
	 * 
	 * Finds and removes empty weak references.
	 * 
	 */
	protected void compact() {
		synchronized (this) {
			if (hasInstanceObserverList()) {
				// Collect first and remove afterwards, since removing during iteration would throw
				// ConcurrentModificationException.
				List finds = new ArrayList();
				List<WeakReference<Observer>> tobeManipulated = getObserverList();

				for (WeakReference<Observer> observerReference : tobeManipulated) {
					if (observerReference.get() == null) {
						finds.add(observerReference);
					}
				}
				tobeManipulated.removeAll(finds);
			}
			deleteObserversAfterUpdate();
		}
	}
}
