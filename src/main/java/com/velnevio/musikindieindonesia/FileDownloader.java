/*
 * Requests are queued on the IntentService's single worker thread, while onStartCommand records
 * each CANCEL's TIMESTAMP on the main thread in a static map keyed by URL. The worker reads that
 * map before it starts a download and after every buffer read, so any request stamped at or before
 * the recorded time is dropped. When the CANCEL intent itself reaches the worker, every earlier
 * request for its URL has already been handled, so its entry is removed. The bytes go to a .part
 * file, which is renamed onto the target only after a full, uncancelled copy. Every outcome is
 * sent as one final broadcast.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request over HTTP into the file TO_PATH, one request after the other, and
 * reports by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras. A CANCEL request stops a running download of its URL
 * and cancels the ones queued before it.
 */
public class FileDownloader extends IntentService {

    /**
     * The action that marks a request as a cancel. An intent with any other action, or with none,
     * is treated as a download.
     */
    static final String ACTION_CANCEL = "com.velnevio.musikindieindonesia.FileDownloader.action.CANCEL";

    // URL -> TIMESTAMP of its latest CANCEL request; downloads requested up to then are cancelled.
    private static final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent is handled, so the broadcast helpers can always use it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // A CANCEL is noted at once, on the main thread, so it reaches the download that runs now.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
            if (fromUrl != null) {
                // Each CANCEL replaces the previous entry for its URL. A missing TIMESTAMP stores
                // 0, which cancels only requests stamped 0 or earlier.
                cancelTimes.put(fromUrl,
                        intent.getLongExtra("com.velnevio.musikindieindonesia.extra.TIMESTAMP", 0L));
            }
        }
        // The super call also queues the CANCEL for onHandleIntent, where its entry is cleared
        // once the earlier requests are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUrl = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI");
        // A null intent or a blank FROM_URI is dropped without any broadcast.
        if (fromUrl == null || fromUrl.length() == 0) {
            return;
        }
        // remove(key, value) deletes the entry only while it still holds this CANCEL's time. A
        // newer CANCEL for the same URL that arrived meanwhile therefore stays in force.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this CANCEL has been handled: forget it
            cancelTimes.remove(fromUrl,
                    intent.getLongExtra("com.velnevio.musikindieindonesia.extra.TIMESTAMP", 0L));
            return;
        }
        download(intent, fromUrl);
    }

    private boolean isCancelled(String fromUrl, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUrl);
        // Example: a CANCEL with TIMESTAMP 1000 cancels requests stamped 900 or 1000 but not 1100,
        // so a download asked for again after the cancel still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request, String fromUrl) {
        String toPath = request.getStringExtra("com.velnevio.musikindieindonesia.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.velnevio.musikindieindonesia.extra.TIMESTAMP", 0L);
        // This check comes before any broadcast, so a cancelled request sends only CANCELLED and
        // never DOWNLOADING.
        if (isCancelled(fromUrl, timestamp)) {
            broadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        if (toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.download_error_io, fromUrl));
            return;
        }
        broadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADING", request);

        File target = new File(toPath);
        // With OVERWRITE true the URL is fetched again even though the target exists.
        if (target.exists() &&
                !request.getBooleanExtra("com.velnevio.musikindieindonesia.extra.OVERWRITE", false)) {
            // a complete file is already there (files appear only once fully downloaded)
            broadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }

        // the bytes go to a side file that replaces the target only when complete
        File part = new File(toPath + ".part");
        // errorMessage and cancelled together pick the single final broadcast, which is sent after
        // the connection is closed.
        String errorMessage = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            // Each timeout is 15 s, one for connecting and one for any single read. A timeout
            // surfaces as an IOException and is reported as the generic I/O error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra("com.velnevio.musikindieindonesia.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the status line and headers.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.velnevio.musikindieindonesia.extra.UNACCEPTABLE_MIME_TYPES");
            // The status is checked first. Next, the Content-Type's media type is cut at ';',
            // trimmed and lowercased, so "Text/HTML; charset=UTF-8" becomes "text/html", and
            // looked up in UNACCEPTABLE_MIME_TYPES, which must therefore hold lowercase types.
            // Only a 200 response whose type is allowed or missing gets copied.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = getString(R.string.download_error_status, code, fromUrl);
            }
            else if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                errorMessage = getString(R.string.download_error_type, contentType, fromUrl);
            }
            else {
                cancelled = copy(connection, part, request, fromUrl, timestamp);
            }
        } catch (IOException e) {
            // Any network or file failure, including one thrown inside copy, ends as the generic
            // I/O error naming the URL.
            errorMessage = getString(R.string.download_error_io, fromUrl);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The rename is tried only after a complete copy. If it fails, the download counts as an
        // I/O error.
        if (errorMessage == null && !cancelled && !part.renameTo(target)) {
            errorMessage = getString(R.string.download_error_io, fromUrl);
        }
        if (cancelled || errorMessage != null) {
            // The side file is removed after a cancel or any error, so nothing but a complete
            // download ever reaches the target path.
            part.delete();
        }
        if (cancelled) {
            broadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.CANCELLED", request);
        }
        else if (errorMessage != null) {
            broadcastError(request, errorMessage);
        }
        else {
            broadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.DOWNLOADED", request);
        }
    }

    /**
     * Copies the response body into file, broadcasting PROGRESS at most four times a second and
     * once at the end. Returns true if a CANCEL for the URL stopped the copy.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request, String fromUrl,
                         long timestamp) throws IOException {
        // getContentLength gives -1 when the server sends no length, and that -1 is passed on
        // unchanged as TOTAL_BYTES.
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        // Starting at 0 makes the first chunk always broadcast PROGRESS.
        long lastProgressTime = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before writing, so a cancel stops the copy within
                // one 8192-byte buffer. The finally block still closes both streams.
                if (isCancelled(fromUrl, timestamp)) {
                    return true;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // Example: if chunks arrive every 50 ms, only about every fifth one sends a
                // broadcast.
                if (now - lastProgressTime >= 250) {
                    lastProgressTime = now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // This last PROGRESS reports the full byte count, even when the final chunk fell inside
        // the 250 ms window.
        broadcastProgress(request, progressBytes, totalBytes);
        return false;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = newBroadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = newBroadcast("com.velnevio.musikindieindonesia.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    /**
     * All request extras are copied, so receivers can tie each broadcast to its request by
     * FROM_URI, TO_PATH or any extra the sender added.
     */
    private static Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
