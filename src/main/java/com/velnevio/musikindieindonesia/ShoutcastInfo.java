/*
 * Holds one parse of a Shoutcast status line. The constructor takes the counts in the order the
 * page lists them: current listeners first, then status, peak, max, unique and bitrate. A null
 * title is stored as "", so getSongTitle never returns null.
 */
package com.velnevio.musikindieindonesia;

/**
 * Status of a Shoutcast v1 stream, as its /7.html page reports it: listener counts, whether the
 * stream is up, its bitrate and the song now playing.
 */
public class ShoutcastInfo {

    /**
     * All zeros and an empty title. It is built once, so empty() always hands out the same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The one shared "no stream data" instance; callers compare it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the page gave none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
