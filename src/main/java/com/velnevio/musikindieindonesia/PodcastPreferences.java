/*
 * Holds static podcast settings; the player type is a fixed answer that ignores the context, so no
 * setting changes it.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;

// Podcast settings read by the audio screens when they start.
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The app has one player: AudioService streams every track.
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
