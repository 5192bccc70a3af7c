/*
 * Every field is volatile, so a thread reading an item sees the latest write made by another
 * thread without locking. empty() gives a fresh item with status NONE, no file name and progress
 * 0.
 */
package com.velnevio.musikindieindonesia;

// One entry of an AudioCacheMap: the state of one URL in the download cache.
public class CacheItem {

    enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        STOPPED, PAUSED
    }

    volatile CacheStatus status = CacheStatus.NONE;
    // A name inside the cache map's directory; empty while no file is assigned.
    volatile String fileName = "";
    // True while the cached file may be used in place of the URL.
    volatile boolean downloaded;
    // Playback position saved through AudioCacheService.setProgress.
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
