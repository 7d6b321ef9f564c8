/*
 * Holds only the listener type that AudioCacheMap calls from setState after releasing its lock.
 */
package com.nortaza.saedqamedy;

/**
 * What AudioCacheService offers its clients about the cache's items.
 */
public interface CacheController {

    /**
     * Told of each state that an item of the cache is set to.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
