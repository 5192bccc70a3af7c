/*
 * Builds a tag record from a MediaMetadataRetriever whose data source is already set. from reads
 * three keys through tag, which turns a missing tag into "".
 */
package com.velnevio.musikindieindonesia;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file: artist, album and year. A field is "" when the file has no such
 * tag.
 */
public class TrackMetadata {

    String artist;
    String album;
    String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // The tags of the retriever's data source.
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent key; returning "" instead spares callers a null
        // check.
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
