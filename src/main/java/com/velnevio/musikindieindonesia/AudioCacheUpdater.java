/*
 * Changes one entry of a named cache map and writes the map back, on the IntentService worker
 * thread. It uses the map already registered when there is one, so the change is made in that
 * shared map. Otherwise it loads the map from disk, or starts an empty one when no file exists.
 * The file is written through AudioCacheSaver.save, so the format is the same as the saver's.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file,
 * else a new map) and saves that file. Broadcasts SAVED, or ERROR, with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, which asks for startForeground from Android 8 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or any other action is ignored with no broadcast.
        if (intent == null ||
                !"com.velnevio.musikindieindonesia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.KEY");
        String path = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.PATH");
        // All three extras are required, and a request without one of them ends silently.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            return;
        }
        String action = "com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Only FileNotFoundException falls back to a new map. Other load failures skip the
            // update and end in ERROR.
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // The path, the downloaded flag and the status are set together, so the saved entry is
            // never downloaded without its path.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            action = "com.velnevio.musikindieindonesia.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied back, so the receiver gets the file name, KEY and
        // PATH it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
