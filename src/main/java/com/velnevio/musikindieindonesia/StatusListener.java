/*
 * A single-method callback keyed by the cache item's string key.
 */
package com.velnevio.musikindieindonesia;

// Told about every change of a cache item, with the item's key and its status.
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
