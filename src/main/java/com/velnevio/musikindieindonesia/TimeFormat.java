/*
 * Splits whole seconds into minutes and two-digit seconds.
 */
package com.velnevio.musikindieindonesia;

/**
 * Formats a play position or duration in milliseconds as "m:ss" (minutes are not capped at 59).
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        // Integer division drops the leftover milliseconds: 125999 ms gives 125 s, shown as
        // "2:05", and 3725000 ms gives "62:05".
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
