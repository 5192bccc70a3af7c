/*
 * Background service that turns a request naming a cache file into a loaded AudioCacheMap plus one
 * local broadcast that reports the outcome. onHandleIntent reads the file name, calls load to read
 * and parse the JSON, and registers the result with AudioCacheService. Once a name is given,
 * exactly one broadcast is always sent. IntentService handles requests one at a time on a worker
 * thread, so loads never overlap.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app-private files, registers the map with
 * AudioCacheService.putCache under that name and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it cannot be read. The broadcasts carry FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a missing or empty name, sends no broadcast, so the sender gets no
        // reply.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            return;
        }
        String action;
        try {
            // putCache runs only when load returns; after any caught failure nothing is
            // registered.
            AudioCacheService.putCache(filename, load(this, filename));
            action = "com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.velnevio.musikindieindonesia.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velnevio.musikindieindonesia.extra.FILENAME", filename);
        // The flag is echoed unchanged from the request, and is false when the request lacks it.
        broadcast.putExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velnevio.musikindieindonesia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map written by AudioCacheSaver.save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput reads from the app-private files directory and throws
        // FileNotFoundException when the file is absent, which gives the FILE_NOT_FOUND broadcast.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads 8192-byte chunks until read returns -1, so the whole file is held in memory
            // before parsing.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8 and must form a JSON object with an items array; a
        // missing key or wrong type throws JSONException.
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // The loaded map has no delete listener and no status listener.
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
            item.fileName = json.getString("fileName");
            item.downloaded = json.getBoolean("downloaded");
            item.progress = json.getInt("progress");
            // Every entry needs key, status, fileName, downloaded and progress. Entries go in
            // array order, and when two share a key the later one replaces the earlier.
            cache.items.put(json.getString("key"), item);
        }
        return cache;
    }
}
