/*
 * Reads a packed asset's tags off the UI thread with MediaMetadataRetriever and turns them into
 * TrackMetadata. The result, or null, reaches the callback from onPostExecute.
 */
package com.velnevio.musikindieindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled (asset) audio file and hands them to a
 * MetadataCallback on the UI thread. The task closes the file descriptor it is given.
 */
class ArtworkInfoTask extends InfoTask<AssetFileDescriptor> {

    private final MetadataCallback callback;

    ArtworkInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; callers pass exactly one.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can share one underlying file with other data. The start offset and length
            // limit the retriever to this asset's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            // Unreadable file: the callback gets null.
            return null;
        } finally {
            try {
                // Release and close each have their own try, so a failure in one still lets the
                // other run and the result is still returned.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing to do; the tags are already read.
            }
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing to do.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Not called after cancel, so a cancelled task tells the callback nothing.
        if (callback != null) {
            callback.onTrackInfo((TrackMetadata)result);
        }
    }
}
