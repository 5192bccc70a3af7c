/*
 * Holds one playlist entry and can be passed through Parcels. Type decides how the entry is
 * played: isAsset, isStream, isCacheable and isLiveStream all test only the type. A track is
 * identified by its uri, type and title together, so two entries that differ only in album or
 * artist are the same track.
 */
package com.velnevio.musikindieindonesia;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: a bundled asset, a remote audio file or a live stream.
public class AudioItem implements Parcelable {

    // The track kinds, named in the playlists' type arrays by their word.
    enum Type {
        /**
         * The word is the playlist spelling. The constant name is what goes into a Parcel.
         */
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        PODCAST("podcast");

        private final String word;

        Type(String word) {
            this.word = word;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        // The type named by word; null for an unknown word.
        static Type forWord(String word) {
            // The match is exact and case-sensitive: "stream" gives STREAM, while "Stream" gives
            // null.
            for (Type type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Its uri is null, so isSameTrack is false against every item, this one included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String title;
    String album;
    String artist;
    String albumArtist;
    String uri;
    String description;
    Type type;

    /**
     * album, artist and albumArtist stay null unless they are set later.
     */
    AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The reads must keep the order of writeToParcel. The type comes back by its constant name,
     * such as "REMOTE", not by its word.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        albumArtist = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    // Stands in for "no current item": it matches no playlist item.
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    // Played over the network from a public URL (a remote file or a live stream).
    boolean isStream() {
        // PODCAST is neither an asset, a stream nor cacheable, so all three tests are false for
        // it.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    // A remote file can be downloaded into the cache; assets and live streams cannot.
    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // Titles compare null-safely. For example, the same uri and REMOTE type with titles "A"
        // and null are different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // This form also takes a null first item, which gives false.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(albumArtist);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
