/*
 * Two callback shapes, neither with a default method, for reporting a cache key's new
 * CacheItem.State.
 */
package com.teldano;

/**
 * Receives state changes for cache items.
 */
public interface CacheListener {

    void setItemState(String key, CacheItem.State state);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
