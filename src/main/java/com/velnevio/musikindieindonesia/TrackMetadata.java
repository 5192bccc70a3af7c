package com.velnevio.musikindieindonesia;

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
}
