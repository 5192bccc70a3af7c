/*
 * Runs one tag read per execution. doInBackground points a MediaMetadataRetriever at the URL and
 * turns its tags into a TrackMetadata. onPostExecute passes that result, or null after any runtime
 * failure, to the callback.
 */
package com.velnevio.musikindieindonesia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote (non-stream) audio file from its URL and
 * hands them to a MetadataCallback on the UI thread.
 */
class ShoutcastInfoTask extends InfoTask<String> {

    private final MetadataCallback callback;

    ShoutcastInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Created for each run and released in finally on every path, whether the read succeeds or
        // fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that accepts http URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable file: the callback gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing to do; the tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Not called after cancel, so a cancelled task tells the callback nothing.
        if (callback != null) {
            // doInBackground returns only a TrackMetadata or null, so this cast cannot fail.
            callback.onTrackInfo((TrackMetadata)result);
        }
    }
}
