package com.velnevio.musikindieindonesia;

/**
 * Receives the tags an ArtworkInfoTask or ShoutcastInfoTask read, on the UI thread.
 */
interface MetadataCallback {

    /**
     * @param metadata the file's tags, or null when they could not be read
     */
    void onTrackInfo(TrackMetadata metadata);
}
