/*
 * Runs the app's audio download cache as an Android service. It keeps one current AudioCacheMap of
 * URL-keyed items, hands downloads to FileDownloader, and saves and restores maps through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, talking to each of them through
 * in-process local broadcasts. Requests arrive through the public methods or start intents, change
 * the current map and start a worker service; the worker's result broadcast returns to one of four
 * inner receivers, which update the map and re-broadcast AudioCache events. A static registry
 * keyed by cache filename lets a map outlive a cache switch or a service instance and be reused
 * when its name comes back. activeDownloads controls the foreground notification and the save
 * after the last download, and lastChangeTime compared with lastSaveTime decides whether a save is
 * due.
 */
package com.velnevio.musikindieindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate must run before any request, because it creates broadcastManager and attaches the
 * status listener to the current map. After onDestroy currentCache is null, so the public
 * accessors return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheObserver {

    /**
     * Created in onCreate and used for every outgoing broadcast and for the four receivers, so
     * none of these events leave the app's process. Any broadcast helper that runs before onCreate
     * would hit a null here.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty name marks the current map as unnamed. switchCache carries an unnamed map's items
     * into the next cache instead of saving them, and startSaver refuses an empty name, so an
     * unnamed map is never written.
     */
    private String currentCacheName = "";
    /**
     * A cache name whose load waits for a pending save to finish. Each saver result starts its
     * loader and clears it, and startLoader clears it when it loads that same name.
     */
    private String  queuedFilename = "";
    /**
     * Millisecond time of the last status change, load or merge; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Counts downloads sent by queueDownloadFile that have not yet reported an outcome. Each
     * outcome handler lowers it, clamps it at zero and, on reaching zero, saves a changed cache
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs in flight, used by isQueued to make repeat requests no-ops and to decide whether an
     * outcome should lower activeDownloads. It is reset to null whenever it becomes empty, so
     * readers check for null first.
     */
    private Set<String>  queuedUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in progress; startLoader skips a second request for the same name. The
     * loader receiver clears it for results whose name matches it, except for a LOADED result,
     * which clears it only when the name is still the current cache.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, set by startSaver. Saver results for any other name are
     * ignored, and a second save of the same name is dropped until this is cleared.
     */
    private String savingFilename;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getDownloadNotification and reused by queueDownloadFile and the progress
     * handler.
     */
    private NotificationCompat.Builder downloadNotification;
    /**
     * Optional extra listener; statusBroadcaster calls it after sending its broadcast.
     */
    private StatusListener statusListener;

    /**
     * Static, so it is shared by every instance of this service and survives onDestroy, which only
     * strips the listeners from its maps. It stays null until the first putCache with a non-empty
     * name, and getCache copes with that null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty names are ignored. A null map removes the entry rather than storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name; activateCache relies on that null to decide whether to load.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Receives a map's own delete results and turns them into DELETED broadcasts, or into ERROR
     * broadcasts that carry a localized message and the key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String requestKey, String path, boolean success) {
            if (success)
                broadcastDeleted(requestKey, path);
            else
                broadcastErrorMessage(requestKey,
                        getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at construction with only the delete listener; onCreate attaches statusBroadcaster.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map that becomes current or is activated. Stamping lastChangeTime on every
     * status change is how the service learns that the cache needs saving. The STATUS_CHANGE
     * broadcast carries the enum name, and the key under the FILE extra.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velnevio.musikindieindonesia.extra.STATUS", status.name());
            intent.putExtra("com.velnevio.musikindieindonesia.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Saves the current map under currentCacheName when a change came after the last confirmed
     * save. With an empty name startSaver does nothing, and a save already running for that name
     * makes this call a no-op.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences;
     * mergeCacheFile reads it and never asks the loader to merge that name again. apply() writes
     * asynchronously, but the in-memory preferences reflect the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver and passes only the name in the
     * intent. Through ContextCompat the saver starts as a foreground service on Android 8 and
     * later and as a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
            // Set before the service starts, so a repeat request for this name that arrives before
            // the saver answers is dropped, and the saver receiver can match the result to this
            // save.
            savingFilename = filename;
            // The start time, not the confirmation time, becomes lastSaveTime, so a change made
            // while the save runs still counts as unsaved afterwards.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current cache. If no map is registered under that name, a placeholder is
     * registered and becomes current at once, and the loader is started to fill it. With
     * unsavedCache true, the placeholder takes in the current cache's items.
     * When the loader reports LOADED for this name, this runs again with unsavedCache true.
     * Changes made to the placeholder in the meantime are then merged into whatever map is
     * registered under the name.
     */
    private void activateCache(String filename, boolean unsavedCache) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The old map is held so that its items can be copied into the fresh placeholder.
            AudioCacheMap unsaved = currentCache;
            currentCache = new AudioCacheMap(deleteListener);
            if (unsavedCache) {
                currentCache.mergeFrom(unsaved);
            }
            // The placeholder gets the broadcaster at once, so changes made before the load
            // finishes still stamp lastChangeTime.
            currentCache.statusListener = statusBroadcaster;
            putCache(filename, currentCache);
            // If a load of this name is already running, startLoader ignores the call, and the
            // pending LOADED result will finish the activation.
            startLoader(filename);
        }
        else {
            // A registered map may have had both listeners cleared by the onDestroy of an earlier
            // service instance, so they are reattached here.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            // The identity check keeps a map from merging into itself. Example: if LOADED arrives
            // while the registry still holds the placeholder that is current, getCache returns
            // that same object and no merge runs.
            if (unsavedCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentCacheName = filename;
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when a save or load fails and
     * when a download fails without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download as its source URL and local path.
     */
    final void broadcastDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell them apart by the ERROR_MESSAGE
     * extra and a non-empty FILE extra holding the key.
     */
    final void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as the downloaded broadcast under the DELETED action, sent once a cached file is
     * gone.
     */
    final void broadcastDeleted(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load makes the named cache current, and after a merge using the merged
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so listeners only get the filename, not
     * which of the two was cancelled.
     */
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A single builder on the "audio_cache" channel is reused for every build. Text and progress
     * set for one build carry over to the next unless overwritten; queueDownloadFile resets only
     * the text.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        // The channel id "audio_cache" must match the channel that onCreate creates on Android 8
        // and later, or the notification has no channel there.
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Both values are millisecond timestamps. lastSaveTime moves only when a save is confirmed, to
     * the time that save started, so a change made while it ran stays unsaved. Example: saved at
     * 1000 and changed at 1005 gives true. A change in the same millisecond as the start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ignores a null or empty name and a repeat of the load in progress. It uses a plain
     * startService, unlike the saver and updater, which are started as foreground services.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued load of this name has just been started, so it is dropped from the queue.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The set is created on first use. Adding a URL twice is harmless, which matters because a URL
     * is added both when it is queued and again on its DOWNLOADING broadcast.
     */
    private void addActiveDownload(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    // below methods used by the binder to update the cache
    // (also used internally by AudioCacheService)

    public final void setProgress(String fromUrl, int value) {
        // These setters act on whichever map is current at the time of the call, not on the cache
        // a download started in, and they do nothing after onDestroy has cleared currentCache.
        if (currentCache != null) {
            currentCache.setProgress(fromUrl, value);
        }
    }

    public final void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUrl, status);
        }
    }

    public final void setDownloaded(String fromUrl, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUrl, downloaded);
        }
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE, unless the name is flagged
     * as not found or is the current cache. The loader receiver then merges the current items into
     * that map, makes it current under the current name, and deletes the file.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentCacheName)) {
                Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
                intent.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
                intent.putExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with an unnamed current map holding items, switching to "a" moves those items into
     * "a"; from "a" to "b", "a" is registered and saved and "b" is activated without carrying
     * items. With no current map, as after onDestroy, the new cache is activated without any save.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                // nothing to do if this cache is already the current one
                if (filename.equals(currentCacheName)) {
                    return;
                }
                // an unnamed cache carries its changes over into the new one
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    activateCache(filename, true);
                    return;
                }
                // otherwise remember and save the current cache before switching
                putCache(currentCacheName, currentCache);
                // The map is registered under its name first, so switching back to this name finds
                // it through getCache and reuses it instead of loading the file again.
                saveCache(currentCacheName);
            }
            activateCache(filename, false);
        }
    }

    /**
     * Plain download of the URL with no overwrite and no autoplay.
     */
    public final boolean startDownload(String fromUrl) {
        return queueDownload(fromUrl, false, false, null);
    }

    /**
     * True only for URLs in flight; a null set or a null URL gives false.
     */
    final boolean isQueued(String fromUrl) {
        return queuedUrls != null && fromUrl != null && queuedUrls.contains(fromUrl);
    }

    /**
     * Returns true when the URL is already queued, or when its cached file exists. Returns false
     * when there is no current cache, the URL is null or empty, or queueDownloadFile refuses. Only
     * a download that queueDownloadFile sends raises activeDownloads and shows the foreground
     * notification, so that its completion lowers the count again.
     */
    public final boolean queueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // nothing to do if this url is already queued
        if (isQueued(fromUrl)) {
            return true;
        }
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // With overwrite set, the cache check is skipped and a new download is queued even
            // when a copy exists.
            if (!overwrite && currentCache.isCached(fromUrl)) {
                String toPath = currentCache.getPath(fromUrl);
                File file = new File(toPath);
                // A cached entry whose file no longer exists falls through to a fresh download,
                // which replaces the stored path with a newly generated one.
                if (file.exists()) {
                    // Marking the item READY notifies statusBroadcaster, which stamps
                    // lastChangeTime, when the map reports status changes to its listener.
                    currentCache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                    // tells listeners the file is already cached, with the same extras
                    // as the downloaded broadcast but a different action
                    Intent intent = new Intent();
                    intent.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.velnevio.musikindieindonesia.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }
            return queueDownloadFile(fromUrl, autoplay, autoplayIntent);
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The status is not changed here; it
     * changes when FileDownloader answers with its CANCELLED broadcast, which reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String requestKey) {
        if (currentCache != null && requestKey != null && requestKey.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(requestKey);
            // Any other status, including a key the map does not hold, leaves the request as a
            // no-op.
            if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING) {

                Intent intent = new Intent("com.velnevio.musikindieindonesia.FileDownloader.action.CANCEL",
                    null, getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", requestKey);
                intent.putExtra("com.velnevio.musikindieindonesia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velnevio.musikindieindonesia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any key the current map marks as cached while the device is online, whether
     * the file is deleted, already missing, or has no stored path. It returns false offline, for
     * an uncached or empty key, or with no current map; the actual deletion finishes later in the
     * callback.
     */
    public final boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0) {

            // Nothing is deleted while offline; the call then returns false.
            if (ConnectivityUtils.isOnline()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {

                        File file = new File(path);
                        if (file.exists()) {
                            // The callback may run after a cache switch or onDestroy, so it
                            // updates the cache that held the file.
                            final AudioCacheMap cache = currentCache;
                            // Deletion runs through FileDeleteTask and reports back only through
                            // this callback, so the DELETED or ERROR broadcast comes after this
                            // method has returned true.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDelete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                        return true;
                    }
                    // Reached when the map marks the key as cached but has no path for it; the
                    // item is left untouched and the call still returns true.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refuses when offline, with no current map, or with an empty URL. On success the URL is
     * QUEUED, has a generated path, counts as an active download, and FileDownloader has been
     * started.
     */
    private boolean queueDownloadFile(String from_uri, boolean autoplay, PendingIntent autoplayIntent) {
        if (currentCache != null && from_uri != null && from_uri.length() > 0 &&
                ConnectivityUtils.isOnline()) {

            // Setting QUEUED first lets cancelDownload accept the URL while the downloader has not
            // yet reported DOWNLOADING.
            currentCache.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);

            // ensure our target directory exists before initiating the download
            (new File(currentCache.getDirectory())).mkdirs();

            // tell FileDownloader to get our file
            String toPath = currentCache.generatePath(from_uri);
            // The generated path is stored on the item before the intent is built, and the TO_PATH
            // extra reads it back from the map.
            currentCache.setPath(from_uri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", from_uri);
            intent.putExtra("com.velnevio.musikindieindonesia.extra.TO_PATH", currentCache.getPath(from_uri));
            intent.putExtra("com.velnevio.musikindieindonesia.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY", autoplay);
            // The cache name goes with the download so FileDownloaderReceiver can tell whether a
            // result belongs to the cache that is current when it arrives.
            intent.putExtra("com.velnevio.musikindieindonesia.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            // Each request carries its own start time; cancelDownload stamps its cancel request
            // the same way.
            intent.putExtra("com.velnevio.musikindieindonesia.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // OVERWRITE is sent as false for every download.
            intent.putExtra("com.velnevio.musikindieindonesia.extra.OVERWRITE", false);
            // Responses of type text/html are sent as unacceptable types for this download.
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.velnevio.musikindieindonesia.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // update the persistent notification and increment our active download count.
            Notification notify = getDownloadNotification()
                .setContentText("")
                .build();
            // Raised before any outcome can arrive, so the matching decrement in a receiver cannot
            // push the count below the number of downloads still running.
            activeDownloads++;

            // Reusing one notification id means each new download replaces the foreground
            // notification rather than adding another one.
            startForeground(R.id.audio_download_notification, notify);

            startService(intent);

            // Added after the request is sent; isQueued then reports true for the URL until an
            // outcome removes it.
            addActiveDownload(from_uri);

            return true;
        }
        return false;
    }

    /**
     * Always saves the current map, even under a name other than currentCacheName; startSaver then
     * also registers the current map under that name. Example: SAVE_CACHE with FILENAME "b" while
     * "a" is current writes the current items to "b".
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null)
            return currentCache.contains(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    /**
     * Without a current map this returns an empty string rather than null.
     */
    public final String getLocalPath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }

    /**
     * Joins the current cache directory with the given name, without checking that the file
     * exists.
     */
    public final String getFilePath(String fileName) {
        if (currentCache != null)
            return new File(currentCache.getDirectory(), fileName).getPath();
        return "";
    }

    /**
     * A new binder wrapping this service is created for each bind, giving callers the public
     * methods above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * The broadcast manager is set up first, because status changes on the current map broadcast
     * through it as soon as the listener is attached below.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
            android.content.Context.NOTIFICATION_SERVICE);

        // Android 8 (Oreo) and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing, or that is the shared EMPTY instance, is replaced with a new one
        // before the status listener is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        currentCache.statusListener = statusBroadcaster;
        // Each receiver is registered only if its field is null; onDestroy nulls the fields again,
        // so every start of the service registers them once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velnevio.musikindieindonesia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velnevio.musikindieindonesia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velnevio.musikindieindonesia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A new registration starts with no save in progress.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, a new registration starts with no load in progress.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Receivers are removed first, so worker results arriving during teardown are no longer
     * handled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFilename was cleared above, so a save started earlier for this name
        // does not block this final save, and before currentCache is nulled, which it still needs.
        saveCacheIfChanged();
        if (currentCache != null) {
            // Stripping listeners stops the current map from calling back into this destroyed
            // service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Maps kept in the registry after a switch hold this service's listeners too.
        if (caches != null) {
            // Maps stay in the static registry after this instance dies; a later instance
            // reattaches listeners when activateCache or the loader receiver picks a map up again.
            for (AudioCacheMap cache : caches.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        // Public methods check for null and become no-ops; the receivers, which use currentCache
        // without checks, are already unregistered.
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start intent is dispatched on its action string; intents with other actions only
        // keep the service started.
        String action = intent.getAction();

        if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.START")) {
            // does nothing, only starts up the service.
        }
        // saves the cache to its file
        else if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.SAVE_CACHE")) {

            // if no filename is given, the current cache name is used.
            String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");

            // If neither the extra nor currentCacheName gives a name, filename stays null or
            // empty, and startSaver ignores it.
            if ((filename == null || filename.length() == 0) &&
                currentCacheName != null && currentCacheName.length() > 0) {

                filename = currentCacheName;
            }
            // optionally saves only if changes were made since the last save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                                    "com.velnevio.musikindieindonesia.extra.ONLY_IF_CHANGED",false);

            // Example: with ONLY_IF_CHANGED set, lastChangeTime 2000 and lastSaveTime 2000 skip
            // the save, while lastChangeTime 2500 saves it.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        // loads the cache from its file
        else if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.LOAD_CACHE")) {

            // if no filename is given, the current cache name is used.
            String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                currentCacheName != null && currentCacheName.length() > 0) {

                filename = currentCacheName;
            }
            // Loads the named file but does not switch to it; the loader receiver only activates a
            // result whose name equals currentCacheName.
            startLoader(filename);
        }
        else if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto queueDownload's parameters; a missing
            // AUTOPLAY_INTENT passes null.
            queueDownload(intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI"),
                          intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.velnevio.musikindieindonesia.AudioCache.action.DELETE")) {
            // The result of the delete is not reported back to the sender; listeners learn of it
            // through the DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI"));
        }

        // START_NOT_STICKY lets Android leave the service stopped after killing it, rather than
        // restarting it with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when its filename matches
     * savingFilename, so results for other names are ignored. Every matching outcome clears
     * savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Moves the saved mark to the save's start time. Example: a save started at
                    // 1000 that confirms at 1010 leaves a change stamped 1005 still unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared so the next startSaver for this name is no longer refused.
                    savingFilename = "";

                    // A load waiting for this save starts only now that the save has finished.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // starts loading the queued filename, if applicable
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so the changes still
                // count as unsaved and the next saveCacheIfChanged tries again.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {

                    broadcastCancelled(savedFilename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // starts loading the queued filename, if applicable
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                // Failures are reported through the generic ERROR broadcast, whose FILE extra is
                // empty.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // starts loading the queued filename, if applicable
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. A normal load activates the cache
     * named currentCacheName. A MERGE_AND_DELETE load, started by mergeCacheFile, folds another
     * file's map into the current one, deletes that file and marks its name as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // Set only when a registered map was merged, and it gates the LOADED
                    // broadcast.
                    boolean merged = false;
                    if (intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE", false)) {
                        if (loadedFilename != null && loadedFilename.length() > 0 &&
                            !loadedFilename.equals(currentCacheName)) {

                            AudioCacheMap cache = getCache(loadedFilename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusBroadcaster;
                                    // The current items go into the loaded map, which then
                                    // replaces the current map under the current name. With an
                                    // empty currentCacheName, putCache ignores the registration.
                                    if (cache != currentCache &&
                                            currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // After this, currentCache and the registry entry under
                                    // currentCacheName are the same map.
                                    putCache(currentCacheName, currentCache);
                                }
                                // the merged file is no longer needed
                                File file = getFileStreamPath(loadedFilename);
                                final String path = file.getAbsolutePath();
                                // The merged file is deleted in the background and its result is
                                // ignored; the not-found flag below keeps mergeCacheFile from
                                // requesting it again either way.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDelete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadedFilename);
                                // Removing the merged name from the registry means a later
                                // getCache for it returns null.
                                if (loadedFilename != null && loadedFilename.length() > 0 && caches != null) {
                                    caches.remove(loadedFilename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change marks the merged map as unsaved, so the next
                            // conditional save writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    }
                    else {
                        // Loads of a name that is no longer current are ignored, so a cache
                        // switched away from mid-load is never activated.
                        if (loadedFilename.equals(currentCacheName)) {
                            // With unsavedCache true, changes made to the placeholder while it
                            // loaded are merged into the loaded map.
                            activateCache(loadedFilename, true);

                            if (loadedFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so the merged result counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                // A cancelled load is reported only when it matches the load in progress, which is
                // then cleared.
                if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadedFilename);

                    loadingFilename = "";
                }
            }
            else if ("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                // A missing file for a merge is only flagged, so later mergeCacheFile calls skip
                // it; no error is broadcast.
                if (intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                }
                else if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
                // Errors in merge loads are dropped; only a failure of the load in progress is
                // reported.
                if (!intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE", false)) {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and outcome broadcasts. isCurrent holds when a result was
     * requested under the current cache name; otherwise a result is still applied when the current
     * map holds the URL. currentCache is used unchecked because onDestroy unregisters this
     * receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast, against the cache name at the time it arrives.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentCacheName);

            // a download of one of our files has started.
            if ("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 &&
                        (isCurrent || currentCache.contains(fromUrl))) {

                    String toPath = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.TO_PATH");
                    // The path is taken from the downloader's broadcast, not from the map.
                    currentCache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);

                    // Also marks downloads the downloader reports that were not queued here, so
                    // their outcome is handled as queued.
                    addActiveDownload(fromUrl);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", fromUrl);
                    broadcast.putExtra("com.velnevio.musikindieindonesia.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // check to see if our queued file has downloaded.
            if ("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isCurrent || currentCache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.TO_PATH");

                        // Sets the flag before the status, so listeners notified of DOWNLOADED see
                        // the item already marked as downloaded.
                        currentCache.setDownloaded(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);

                        // start playback if the download was requested with autoplay
                        boolean autoplay = intent.getBooleanExtra(
                            "com.velnevio.musikindieindonesia.extra.AUTOPLAY", false);
                        // The autoplay flag and PendingIntent come back in the downloader's
                        // extras; a PendingIntent that was cancelled is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed below, or isQueued would
                        // always return false.
                        boolean wasQueued = isCurrent || isQueued(fromUrl);

                        // Emptied sets are reset to null, the state isQueued and addActiveDownload
                        // expect when nothing is in flight.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        if (wasQueued) {
                            // Example: two downloads give a count of 2; the first outcome leaves
                            // 1, and the second reaches 0, saves the cache if it changed and
                            // removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let AudioCacheUpdater record it
                    if (!isCurrent) {
                        // The download belongs to another cache file. AudioCacheUpdater receives
                        // the original extras plus name, key and path, so it can record the file
                        // in that cache. If the current map also holds the URL, the block above
                        // has already updated the current map too.
                        String toPath = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            fromUrl != null && !fromUrl.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.velnevio.musikindieindonesia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras carry autoplay and its PendingIntent on to
                                // the updater, whose SAVED result reads them back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.velnevio.musikindieindonesia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.velnevio.musikindieindonesia.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.velnevio.musikindieindonesia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // update the download notification with the progress.
            if ("com.velnevio.musikindieindonesia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isCurrent || currentCache.contains(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.velnevio.musikindieindonesia.extra.PROGRESS_BYTES",0);
                        long totalBytes = intent.getLongExtra("com.velnevio.musikindieindonesia.extra.TOTAL_BYTES",0);
                        String currentFile = "";
                        String toPath = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.TO_PATH");
                        if (toPath != null) {
                            // Example: "/a/b/song.mp3" gives "song.mp3"; if no '/' is present, the
                            // last '\\' is tried, and with neither the whole path is used.
                            int iSlash = toPath.lastIndexOf('/');
                            if (iSlash < 0) {
                                iSlash = toPath.lastIndexOf('\\');
                            }
                            currentFile = (iSlash >= 0)
                                    ? toPath.substring(iSlash + 1)
                                    : toPath;
                        }
                        // The shared builder keeps this text and progress for later builds until
                        // queueDownloadFile resets the text for the next download.
                        Notification notify = getDownloadNotification()
                            .setContentText(currentFile)
                            .setProgress((int)totalBytes, (int)progressBytes,  false)
                            .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }

            // a download was cancelled.
            if ("com.velnevio.musikindieindonesia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isCurrent || currentCache.contains(fromUrl)) {
                        // Cancelled downloads do not broadcast a result of their own; listeners
                        // see only the CANCELLED status change.
                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
                        // As in the downloaded case, taken before the URL is removed from the set.
                        boolean wasQueued = isCurrent || isQueued(fromUrl);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // a download failed.
            if ("com.velnevio.musikindieindonesia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isCurrent || currentCache.contains(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE");
                        // With a message, the error goes out with the URL and the message; without
                        // one, the generic error with an empty FILE extra is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velnevio.musikindieindonesia.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.velnevio.musikindieindonesia.extra.FILE", fromUrl);
                            broadcast.putExtra("com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                        // Failed downloads free their slot too, so a failure can still let the
                        // service leave the foreground.
                        boolean wasQueued = isCurrent || isQueued(fromUrl);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache other than the current
     * one. Only URLs still in queuedUrls lower activeDownloads. If the current map already held
     * the URL, the downloaded handler had removed it and lowered the count, so each download
     * lowers the count once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {

                    String toPath = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.PATH");

                    // start playback if the download was requested with autoplay
                    boolean autoplay = intent.getBooleanExtra(
                        "com.velnevio.musikindieindonesia.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // True only when the downloaded handler skipped this URL, that is, when it was
                    // not current and not in the current map.
                    boolean wasQueued = isQueued(fromUrl);

                    if (wasQueued) {

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // Both paths broadcast DOWNLOADED; only a URL still queued also frees a
                        // download slot.
                        broadcastDownloaded(fromUrl, toPath);

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            }

            if ("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {

                    // Cancelled updates only release the slot, and send no broadcast.
                    boolean wasQueued = isQueued(fromUrl);

                    if (wasQueued) {

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {

                    // Errors are handled like cancellations: the URL leaves the set and its slot
                    // is released, with no error broadcast.
                    boolean wasQueued = isQueued(fromUrl);

                    if (wasQueued) {

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // decrement the active download count and stop the foreground
                        // service if no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
