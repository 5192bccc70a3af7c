/*
 * Tests the Playlist and AudioItem model under Robolectric. The static helpers build playlists
 * from a screen's resource arrays through Playlist.Expander, and other tests reuse them. The tests
 * then check item kinds, index stepping under each repeat and shuffle mode, an AudioItem's round
 * trip through a Parcel, and a save and load through Playlist.Loader to a named file in the app's
 * storage. Remote items point at the shared StubServer, so the radio arrays yield localhost URLs.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The playlist model: built from the screens' resource arrays, play order and modes, and the JSON
 * file store the managers use (the managers' tests expand the podcast feed).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The folder is set before fromResources, and the modes are set after it on the expander that
     * fromResources returns; that returned expander is the one built. Fixing SEQUENTIAL and OFF
     * gives every test a plain, non-repeating order to start from.
     */
    static Playlist build(Context context, String folder, int files, int titles, int descriptions, int types) {
        Playlist.Expander expander = new Playlist.Expander(context);
        expander.folder = folder;
        expander = expander.fromResources(context, files, titles, descriptions, types);
        expander.scannerMode = Playlist.ScannerMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.velnevio.musikindieindonesia.Audio578638";
        return expander.build();
    }

    static Playlist radio(Context context) {
        // Audio579576 arrays: track 0 is a remote file on the stub server and track 1 is a live
        // stream.
        return build(context, "Audio579576/playlist_radio", R.array.Audio579576_track_files,
                R.array.Audio579576_track_titles, R.array.Audio579576_track_descriptions, R.array.Audio579576_track_types);
    }

    static Playlist bundled(Context context) {
        // Audio578638 arrays: three bundled asset tracks read from this folder.
        return build(context, "Audio578638/playlist_1018904_612866_578638", R.array.Audio578638_track_files,
                R.array.Audio578638_track_titles, R.array.Audio578638_track_descriptions, R.array.Audio578638_track_types);
    }

    @Test
    public void buildsTheScreensPlaylistsFromTheirResourceArrays() {
        Playlist bundled = bundled(context);
        // The id is the folder string given to the expander, unchanged.
        assertEquals("Audio578638/playlist_1018904_612866_578638", bundled.id);
        assertEquals(bundled.id, bundled.folder);
        assertEquals(AudioService.State.Stopped, bundled.state);
        assertEquals(3, bundled.size());
        AudioItem asset = bundled.getItem(0);
        assertEquals("Pagi di Bandung", asset.title);
        assertEquals("A short A note", asset.description);
        assertEquals("track1.wav", asset.uri);
        assertTrue(asset.isAsset());
        // An asset plays from the app's assets, so it is neither cached, streamed nor live.
        assertFalse(asset.isCacheable() || asset.isStream() || asset.type.isLiveStream());

        Playlist radio = radio(context);
        AudioItem remote = radio.getItem(0);
        assertEquals("http://localhost:18080/audio/track1.mp3", remote.uri);
        assertEquals(AudioItem.Type.REMOTE, remote.type);
        // A remote file is both streamed and cacheable, unlike the live stream that follows.
        assertTrue(remote.isCacheable() && remote.isStream());
        assertFalse(remote.isAsset() || remote.type.isLiveStream());
        AudioItem stream = radio.getItem(1);
        assertEquals("Radio Indie Live", stream.title);
        assertTrue(stream.type.isLiveStream() && stream.isStream());
        assertFalse(stream.isAsset() || stream.isCacheable());

        // The radio arrays are not expandable, while the Audio579466 arrays are.
        assertFalse(Playlist.isExpandable(context, R.array.Audio579576_track_types, R.array.Audio579576_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio579466_track_types, R.array.Audio579466_track_files));
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        // Cancelling before expand makes build return null even though a real feed URL is given.
        Playlist.Expander cancelled = new Playlist.Expander("Audio579466/x", null);
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {StubServer.shared().url("/podcast/feed.xml")},
                new String[] {"Feed"}, new String[] {"Feed"}, new String[] {"podcast"}).build());
    }

    @Test
    public void nextFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = bundled(context);
        playlist.setCurrentIndex(2);
        // With repeat OFF, completing the last of three tracks (index 2) gives -1, meaning nothing
        // plays next.
        playlist.next(Playlist.Trigger.COMPLETION);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // A manual next from index 2 wraps to 0 even with repeat OFF; only completion stops.
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from 0 wraps back to the last index, 2.
        playlist.previous();
        assertTrue(playlist.isCurrentIndex(2));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on completion.
        playlist.next(Playlist.Trigger.COMPLETION);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps completion from 2 to 0.
        playlist.next(Playlist.Trigger.COMPLETION);
        assertEquals(0, playlist.getCurrentIndex());

        Playlist other = bundled(context);
        // Two builds from the same arrays match by content but are not sameAs; sameAs holds only
        // for the object itself.
        assertTrue(playlist.matches(other) && !playlist.sameAs(other) && playlist.sameAs(playlist));
        assertFalse(playlist.matches(radio(context)) || playlist.matches(null));
        // indexOf finds a track by item or by its uri string; an empty item gives -1.
        assertEquals(1, other.indexOf(playlist.getItem(1)));
        assertEquals(2, other.indexOf("track3.wav"));
        assertEquals(-1, other.indexOf(AudioItem.empty()));

        // Shuffled, the current track comes first and every track plays once before the order wraps.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Index 1 is current when shuffle runs, so it becomes the first track of the shuffled
        // order.
        playlist.shuffle();
        assertTrue(playlist.sharesOrderWith(playlist));
        boolean[] seen = new boolean[3];
        // Repeat is still ALL_TRACKS here, so three completions visit each of the three indexes
        // once and the third wraps back to index 1.
        for (int i = 0; i < 3; i++) {
            seen[playlist.getCurrentIndex()] = true;
            playlist.next(Playlist.Trigger.COMPLETION);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        // Item 1 of the radio playlist is the live stream, so the copy must keep its live type.
        AudioItem item = radio(context).getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position is rewound to 0 so that the read starts where writeParcelable began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotSame(item, copy);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Artist", copy.artist);
        assertEquals(item.description, copy.description);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void aPlaylistSurvivesTheLoader() throws Exception {
        Playlist playlist = radio(context);
        playlist.name = "Radio";
        playlist.defaultArtist = "Band";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The playlist is shuffled before saving so the loaded copy can be checked for the same
        // order.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        // Taken before the save, so the stored timestamp must fall between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        // A Loader built with a playlist saves it; the no-argument Loader below reads one back.
        Playlist.Loader saver = new Playlist.Loader(playlist);
        saver.save(context, "Radio_playlist.json");
        // save has finished by the time it returns: it is neither still saving nor failed.
        assertFalse(saver.isSaving() || saver.hasFailed());

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "Radio_playlist.json");
        assertFalse(loader.isLoading() || loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // toPlaylist rebuilds a Playlist from what load read.
        Playlist loaded = loader.toPlaylist(context);
        // sharesOrderWith shows the shuffled order itself was stored, not only the tracks.
        assertTrue(loaded.matches(playlist) && loaded.sharesOrderWith(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals("Radio", loaded.name);
        assertEquals("Band", loaded.defaultArtist);
        // The activity class name set by the build helper survives the file.
        assertEquals("com.velnevio.musikindieindonesia.Audio578638", loaded.activityClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The playback state is not restored from the file; it comes back Stopped.
        assertEquals(AudioService.State.Stopped, loaded.state);
        assertTrue(loaded.getItem(0).isSameTrack(playlist.getItem(0)));
        assertEquals(playlist.getItem(1).description, loaded.getItem(1).description);

        // A cancelled save leaves the file as it was.
        Playlist.Loader cancelled = new Playlist.Loader(bundled(context));
        // With StoreAction.CANCEL the save writes nothing, so the reload below still has the first
        // save's timestamp and the radio tracks, not the bundled ones.
        cancelled.storeAction = Playlist.Loader.StoreAction.CANCEL;
        cancelled.save(context, "Radio_playlist.json");
        Playlist.Loader again = new Playlist.Loader();
        again.load(context, "Radio_playlist.json");
        assertEquals(loader.timestamp, again.timestamp);
        assertTrue(again.toPlaylist(context).matches(playlist));
    }
}
