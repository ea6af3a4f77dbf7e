/*
 * Caches loadables by URL string, each in a LoadableHolder with the store's time to live, so
 * repeated requests for one URL share one object while the holder still yields it. Lookups and
 * puts prolong the holder. When a holder's loadable reads null, the next put or
 * getOrCreateLoadable refills that holder instead of adding an entry, and compact() removes such
 * empty holders. Map changes happen under the store's lock.
 */
package de.welrilin.domain.loadable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoadableStore<T extends Loadable> {
	protected final Map<String, LoadableHolder<T>> holdersMap;
	protected long ttlMs;
	/**
	 * The default is 3*60*1000 = 180000 ms. Only the no-argument constructor reads it, so a change
	 * affects only stores created afterwards.
	 */
	protected static long DefaultTtlMs = 3*60*1000; // default 3 min
	protected static Logger Logger = LoggerFactory.getLogger(LoadableStore.class);
	
	public static void setDefaultTtlMs(long ttlMs) {
		Logger.info("#set default #ttl to {} ms.", ttlMs);
		DefaultTtlMs = ttlMs;
	}
	
	public LoadableStore() {
		super();
		this.ttlMs = DefaultTtlMs; 
		this.holdersMap = new HashMap<>();
	}
	
	public LoadableStore(long ttlMs) {
		super();
		this.ttlMs = ttlMs;		
		this.holdersMap = new HashMap<>();
	}
	
	public void putLoadable(T loadable) {
		String key = loadable.getUrlString();
		synchronized(this) {
			LoadableHolder<T> holder = this.holdersMap.get(key);
			if (holder == null) {
				holder = new LoadableHolder<>(loadable, this.ttlMs);
				this.holdersMap.put(key, holder);
			} else if (holder.getLoadable() == null) {
				holder.putLoadable(loadable, this.ttlMs);
			} else {
				// A live entry is kept rather than replaced: the passed loadable is not stored,
				// and the existing one's lifetime is extended.
				holder.prolong();
			}
		}
	}
	
	public T getLoadable(String urlString) {
		LoadableHolder<T> holder;
		synchronized(this) {
			holder = this.holdersMap.get(urlString);
		}
		if (holder == null) {
			return null;
		} else {
			// Prolong runs outside the lock on the holder found, even if its loadable already
			// reads null.
			holder.prolong();
			return holder.getLoadable();
		}
	}
	
	public T getOrCreateLoadable(String urlString, Class<? extends T> loadableClass) {
		T loadable;
		synchronized(this) {
			LoadableHolder<T> holder = this.holdersMap.get(urlString);
			if (holder == null) {
				loadable = this.createLoadable(urlString, loadableClass);
				holder = new LoadableHolder<>(loadable, this.ttlMs);
				this.holdersMap.put(urlString, holder);
			} else {
				loadable = holder.getLoadable();
				if (loadable == null) {
					loadable = this.createLoadable(urlString, loadableClass);
					holder.putLoadable(loadable, this.ttlMs);
				} else {
					holder.prolong();
				}
			}
		}
		return loadable;
	}
	
	/**
	 * This needs a public constructor taking only the URL string. Any reflection failure is logged
	 * and yields null, which getOrCreateLoadable then puts in a holder and returns.
	 */
	public T createLoadable(String urlString, Class<? extends T> loadableClass) {
		try {
			Constructor<? extends T> construct = loadableClass.getConstructor(String.class);		
			return construct.newInstance(urlString);
		} catch (Exception e) {
			Logger.error("#error creating instance for #class {} exception: {}", loadableClass, e);
			return null;
		}
	}
	
	public void compact() {
		Set<String> removeSet = new HashSet<>(this.holdersMap.size());
		synchronized(this) {
			for (Map.Entry<String, LoadableHolder<T>> entry : this.holdersMap.entrySet()) {
				T loadable = entry.getValue().getLoadable();
				if (loadable == null) {
					removeSet.add(entry.getKey());
				}
			}
			for (String key : removeSet) {
				this.holdersMap.remove(key);
			}			
		}
	}
	
	public List<T> allLoadables() {
		List<T> values = new ArrayList<>(this.holdersMap.size());
		synchronized(this) {
			for (LoadableHolder<T> holder : this.holdersMap.values()) {
				T loadable = holder.getLoadable();
				if (loadable != null) {
					values.add(loadable);
				}
			}
		}
		return Collections.unmodifiableList(values);
	}
	
	public void expire() {
		synchronized (this) {
			for (LoadableHolder<T> holder : this.holdersMap.values()) {
				holder.expire();
			}
		}
	}
}
