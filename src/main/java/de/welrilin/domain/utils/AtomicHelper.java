package de.welrilin.domain.utils;

import java.util.concurrent.atomic.AtomicReference;

public class AtomicHelper {
	/**
	 * Double-checked lazy initialization: returns the current value of
	 * {@code atomicReference} or, if it is null, computes it via
	 * {@code provide} while holding {@code atomicHelperMutex} and stores it.
	 */
	static public <T> T atomicGetOrCompute(Object atomicHelperMutex, AtomicReference<T> atomicReference, Provider<T> provide) {
		// The fast path reads without locking. Only a null value takes the mutex, so a non-null
		// value is never recomputed.
		T reference = atomicReference.get();
		if (reference == null) {
			synchronized (atomicHelperMutex) {
				// Re-read under the lock so a value stored by another thread between the first
				// read and acquiring the mutex is returned instead of computed a second time.
				T current = atomicReference.get();
				if (current == null) {
					reference = provide.provide();
					atomicReference.set(reference);
				} else {
					reference = current;
				}
			}
		}
		return reference;
	}

	static public <T> void atomicSet(Object atomicHelperMutex, AtomicReference<T> atomicReference, T referenceOrNull) {
		synchronized (atomicHelperMutex) {
			// Synchronizing on the same mutex as atomicGetOrCompute keeps a set from interleaving
			// with a running computation.
			atomicReference.set(referenceOrNull);
		}
	}

	static public <T> T atomicGet(Object atomicHelperMutex, AtomicReference<T> atomicReference) {
		synchronized (atomicHelperMutex) {
			return atomicReference.get();
		}
	}

	static public interface Provider<T> {
		/**
		 * Provides a non-null object.
		 * @return object
		 */
		public T provide();
	}
}
