/*
 * Runs each save request on the IntentService worker thread, one after another, and reports the
 * outcome by local broadcast. A request is only a file name, so the map must already be registered
 * with AudioCacheService when the request runs. save and buildNotification are static so that
 * AudioCacheUpdater can write files and show the same notification.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) as JSON to the
 * app-private file of that name and broadcasts SAVED, or ERROR, with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, which asks for startForeground from Android 8 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id is shared with AudioCacheUpdater, so while either one runs, one notification
            // shows under that id.
            startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
        // A missing or empty name ends the request with no broadcast at all, so no listener hears
        // of it.
        if (filename == null || filename.length() == 0) {
            return;
        }
        // The result stays ERROR unless save returns normally, so an unregistered name (getCache
        // gives null) is reported as ERROR and no file is written.
        String action = "com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                save(this, filename, cache);
                action = "com.velnevio.musikindieindonesia.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is sent back so that a receiver can tell which cache file the result is for.
        broadcast.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The notification of the saver and the updater, on AudioCacheService's "audio_cache" channel.
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    // Writes {"items":[{"key", "status", "fileName", "downloaded", "progress"}, ...]}.
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The entries are read under the items map's own monitor, so code that changes items under
        // that same lock cannot change it while the array is built.
        synchronized (cache.items) {
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("status", item.status.name());
                json.put("fileName", item.fileName);
                json.put("downloaded", item.downloaded);
                json.put("progress", item.progress);
                items.put(json);
            }
        }
        JSONObject root = new JSONObject();
        root.put("items", items);
        // MODE_PRIVATE replaces the file's earlier content instead of appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            // The stream is closed even when write throws, and the exception still reaches the
            // caller, which reports ERROR.
            out.close();
        }
    }
}
