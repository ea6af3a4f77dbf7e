/*
 * Wraps one loadable in a WeakReferenceWithTTL built with the given lifetime in milliseconds.
 * putLoadable swaps in a new reference, while expire and prolong act on the current one.
 */
package de.welrilin.domain.loadable;

import de.welrilin.domain.utils.WeakReferenceWithTTL;

public class LoadableHolder<T> {
	protected WeakReferenceWithTTL<T> loadable;
	
	public LoadableHolder(T loadable, long ttlMs) {
		this.loadable = new WeakReferenceWithTTL<>(loadable, ttlMs);
	}
	
	public T getLoadable() {
		return this.loadable.get();
	}
	
	public void putLoadable(T loadable, long ttlMs) {
		this.loadable = new WeakReferenceWithTTL<>(loadable, ttlMs);
	}
	
	public void expire() {
		this.loadable.expire();
	}

	public void prolong() {
		this.loadable.prolong();
	}
}
