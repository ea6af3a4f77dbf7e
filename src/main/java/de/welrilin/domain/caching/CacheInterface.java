/*
 * Cache contract whose create hook supplies values for keys that a lookup misses.
 */
package de.welrilin.domain.caching;

public interface CacheInterface<K, V> {
    V put(K key, V value);

    V get(K key);

    V remove(K key);

    void trimToSize(int size);

    int size();

    void evictAll();

    V create(K key);
}
