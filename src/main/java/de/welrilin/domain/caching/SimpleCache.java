/*
 * Bounded cache over a synchronized insertion-ordered map. put trims before inserting, and
 * trimming drops the oldest insertions first. get fills a miss from create, which returns null
 * here, so misses stay misses unless a subclass overrides it.
 */
package de.welrilin.domain.caching;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleCache<K, V> implements CacheInterface<K, V> {

    /**
     * Insertion order means re-putting an existing key keeps its old position, so eviction removes
     * the oldest insertion, not the least recently used.
     */
    final Map<K, V> map = Collections.synchronizedMap(new LinkedHashMap<K, V>());

    int maxSize;

    public SimpleCache(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    final public V remove(K key) {
        return map.remove(key);
    }

    /**
     * Trimming happens before the insert, so the map can end at maxSize + 1: with maxSize 2 and
     * keys a and b present, nothing is trimmed and putting c leaves 3.
     */
    @Override
    final public V put(K key, V value) {
        // Before putting.
        trimToSize(getMaxSize());
        // Put.
        return map.put(key, value);
    }

    @Override
    final public V get(K key) {
        // Standard lookup.
        V v = map.get(key);
        if (v == null) {
            // Value not found.
            // Synchronize on map.
            synchronized (map) {
                // Duplicate check.
                v = map.get(key);
                if (v == null) {
                    // Value still not found.
                    // Create value.
                    v = create(key);
                    // A null from create is not stored, so later gets call create again.
                    if (v != null) {
                        // Value created.
                        // Put value, trimmed as any put.
                        put(key, v);
                    }
                }
            }
        }
        return v;
    }

    @Override
    public void evictAll() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        // Trim down.
        trimToSize(getMaxSize());
    }

    @Override
    public void trimToSize(int size) {
        // Each pass removes one oldest entry under the lock; a size of zero empties the map.
        while (map.size() > size) {
            synchronized (map) {
                // Trim one for the puts.
                Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<K, V> next = iterator.next();
                    map.remove(next.getKey());
                }
            }
        }
    }

    @Override
    public V create(K key) {
        return null;
    }

}
