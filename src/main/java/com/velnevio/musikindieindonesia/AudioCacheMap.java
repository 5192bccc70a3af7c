/*
 * Tracks per-key download state (status, progress, downloaded flag and file name) in a
 * synchronized map that keeps insertion order. Setters create a missing entry and then report the
 * item's status to statusListener. Getters never create entries and fall back to NONE, false, ""
 * or an empty item. File names are stored bare and are joined to the cache directory when read.
 */
package com.velnevio.musikindieindonesia;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// The download cache of one cache file: a CacheItem per URL, with its files in the app's cache
// folder. AudioCacheLoader and AudioCacheSaver read and write it as JSON in app-private files.
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String requestKey, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    // Keyed by URL, in the order the items were added.
    final Map<String, CacheItem> items = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheItem>());

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Takes in every item of other; other's items replace items under the same key.
    void mergeFrom(AudioCacheMap other) {
        // Merging null or the map itself does nothing.
        if (other != null && other != this) {
            // The other map is locked while it is copied, because putAll iterates it and a
            // synchronizedMap needs its own lock held during iteration.
            synchronized (other.items) {
                items.putAll(other.items);
            }
        }
    }

    // The item under key, created (status NONE) when missing.
    private CacheItem obtainItem(String key) {
        // The get and the put share one lock, so two threads cannot each create an item for the
        // same key.
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }

    private void notifyChanged(String key, CacheItem item) {
        // The listener is read once into a local, so a change to the field from another thread
        // between the null check and the call has no effect.
        StatusListener listener = statusListener;
        if (listener != null) {
            // Listeners always receive the item's current status, even when only progress or
            // downloaded changed.
            listener.onStatusChanged(key, item.status);
        }
    }

    void setProgress(String key, int progress) {
        CacheItem item = obtainItem(key);
        item.progress = progress;
        notifyChanged(key, item);
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtainItem(key);
        item.status = status;
        notifyChanged(key, item);
    }

    CacheItem.CacheStatus getStatus(String key) {
        // Reads create no entries, so an unknown key reports NONE.
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtainItem(key);
        item.downloaded = downloaded;
        notifyChanged(key, item);
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An item counts as cached only once setDownloaded has marked it, whatever its status or
        // file name.
        return item != null && item.downloaded;
    }

    // The full path of the item's file, or "" when it has none.
    String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        // The stored name is joined to the current getDirectory(), so the result always points
        // into the cache folder.
        return new File(getDirectory(), item.fileName).getPath();
    }

    // Keeps the file name of path, a file inside getDirectory().
    void setPath(String key, String path) {
        // Only the last path segment is kept; getPath rebuilds the directory part.
        obtainItem(key).fileName = new File(path).getName();
    }

    // A path in getDirectory() for the URL: a hash of the whole URL, then its last path segment.
    String generatePath(String url) {
        String name = url;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' moves the end only when it comes before any '?'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole URL, query included, so URLs that differ only in their query
        // get different prefixes unless their hashes happen to match.
        String fileName = Integer.toHexString(url.hashCode());
        // When the URL ends in '/' or the cut leaves nothing, the name is the hash alone.
        if (name.length() > 0) {
            fileName = fileName + "_" + name;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    // The app's cache folder for downloaded audio.
    String getDirectory() {
        // ConnectivityUtils.appContext must be set before any path is built. This method only
        // names the folder and does not create it.
        return new File(ConnectivityUtils.appContext.getCacheDir(), "audio").getPath();
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, and that item is not added to
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    boolean contains(String key) {
        // True for any key with an entry, including one a setter created with status NONE.
        return items.containsKey(key);
    }
}
