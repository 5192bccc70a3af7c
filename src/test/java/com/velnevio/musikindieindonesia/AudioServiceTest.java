/*
 * Exercises AudioService through the start intents and binder that its screens use, with
 * Robolectric's ShadowMediaPlayer standing in for real playback. Each test sets a playlist, sends
 * actions with send(), and then advances the main looper. idle() runs pending callbacks, and
 * idleFor() moves the clock so that track completions and scheduled errors fire. The service's
 * local broadcasts pile up in one list. states() turns the STATE_CHANGED entries into a
 * comma-joined history and then clears the list, so each assertion sees only the transitions since
 * the previous call.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by its own intents and binder as the screens send them. The MediaPlayer is
 * Robolectric's: the media info registered here stands in for the sources (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Action, extra and broadcast names are built by appending a suffix such as "START",
     * "TRACK_INDEX" or "STATE_CHANGED" to these prefixes.
     */
    private static final String ACTION = "com.velnevio.musikindieindonesia.audio.action.";
    private static final String EXTRA = "com.velnevio.musikindieindonesia.extra.";
    private static final String BROADCAST = "com.velnevio.musikindieindonesia.broadcast.";
    /**
     * Both remote addresses serve only as lookup keys for the media info registered in setUp, so
     * no server has to answer them.
     */
    private static final String TRACK1 = "http://localhost:18080/audio/track1.mp3";
    private static final String STREAM = "http://localhost:18080/stream";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order. states() reads and clears this list, while
     * lastBroadcast() only reads it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every bundled file the service opens (a wrong path fails before this) is one source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo takes a duration and a preparation delay. With a delay of 0, preparation
        // completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter rejects intents whose categories it does not list, so broadcasts that carry the
        // default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Bound as the screens bind it, with action START.
        Intent start = new Intent(ACTION + "START", null, context, AudioService.class);
        // Only create() runs here, so onStartCommand has not been called and the service starts
        // out idle.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder is unwrapped to the service instance so that tests can call its methods
        // directly alongside the intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).reference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * A negative trackIndex leaves the extra out, which is how pause, next, previous and stop are
     * sent. Every command reuses start id 1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward. For example, 1000 ms reaches the end of a bundled track, and
     * 500 ms reaches the scheduled error below.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The STATE extras of the STATE_CHANGED broadcasts so far, then forgets every broadcast.
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.append(states.length() > 0 ? "," : "").append(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return states.toString();
    }

    /**
     * Returns the most recent broadcast with that name, or null if none is found, and leaves the
     * list intact.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playsTheRequestedTrackInTheForeground() {
        Playlist playlist = PlaylistTest.bundled(context);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // This is checked before idle(), so the now-playing text is already broadcast while the
        // start command runs.
        assertEquals("Senja Jakarta", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        idle();
        assertEquals("Preparing,Playing", states());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals(AudioService.State.Playing, playlist.state);
        // 1000 is the duration registered for bundled files.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Senja Jakarta", shadowOf(notification).getContentTitle());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent reopens the screen whose class name is shown.
        assertEquals("com.velnevio.musikindieindonesia.Audio578638", screen.getComponent().getClassName());
    }

    @Test
    public void pausesResumesSeeksStepsAndStops() {
        service.setPlaylist(PlaylistTest.radio(context));
        send(service.getPlayAction(), 0);
        // No idle() is needed here: once the start command returns, the remote track already
        // reports its registered 3000 ms.
        assertEquals(3000, service.getDuration());
        assertTrue(service.isStreaming() && service.isPlaying());

        send(service.getPauseAction(), -1);
        assertEquals("Preparing,Playing,Paused", states());
        assertTrue(service.isPaused() && service.isPrepared() && !service.isPlaying());
        // Pausing takes the service out of the foreground even though the track stays prepared.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.seekTo(1200);
        // The clock advance lets the position broadcast go out. The player is paused, so the
        // position stays at 1200.
        idleFor(1000);
        assertEquals(1200, lastBroadcast("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(1200, service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());
        // The check uses >= because playback has resumed and may already have moved past 1200.
        assertTrue(service.getCurrentPosition() >= 1200);

        send(service.getNextAction(), -1);
        idle();
        assertEquals("Preparing,Playing", states());
        assertEquals("Radio Indie Live", service.getNowPlayingText());
        assertTrue(service.getCurrentItem().type.isLiveStream() && service.isStreaming());
        // A live stream reports a duration of -1.
        assertEquals(-1, service.getDuration());

        send(service.getPreviousAction(), -1);
        idle();
        assertEquals("Lagu Pilihan", service.getNowPlayingText());
        assertNotNull(lastBroadcast("TRACK_CHANGED"));

        send(service.getStopAction(), -1);
        // The history includes the Preparing and Playing of the previous track as well as the
        // final Stopped, because states() was last called before that step.
        assertEquals("Preparing,Playing,Stopped", states());
        assertTrue(service.isStopped() && !service.isPrepared());
        // Once no player is prepared, both position and duration fall back to -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesOnByTheRepeatAndShuffleModesAtTheEndOfATrack() {
        Playlist playlist = PlaylistTest.bundled(context);
        service.setPlaylist(playlist);
        // Index 2 is the last of the three bundled tracks. The states() call after idle() drops
        // its Preparing and Playing.
        send(service.getPlayAction(), 2);
        idle();
        states();
        // After 1000 ms the track ends. With the default repeat mode the service stops, and the
        // playlist's current index becomes -1.
        idleFor(1000);
        assertEquals("Stopped", states());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        idle();
        idleFor(1000);
        // Under ONE_TRACK, completion prepares the same track again, so the history repeats
        // Preparing,Playing for index 1.
        assertEquals("Preparing,Playing,Preparing,Playing", states());
        assertTrue(playlist.isCurrentIndex(1) && service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle();
        // Under ALL_TRACKS, completion of index 2 wraps around to index 0.
        idleFor(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Pagi di Bandung", service.getNowPlayingText());

        // Shuffled: every track plays once, then the order starts again.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        boolean[] played = new boolean[3];
        // Each pass marks the track now playing and then advances one full 1000 ms track, so three
        // passes visit the whole shuffled order.
        for (int i = 0; i < 3; i++) {
            played[playlist.getCurrentIndex()] = true;
            idleFor(1000);
        }
        assertTrue(played[0] && played[1] && played[2]);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThePlayerRefusesEndsStoppedWithAnError() {
        // No media info is registered for this address, so the player refuses it.
        String unknown = "http://localhost:18080/missing";
        Playlist playlist = new Playlist.Expander("Audio579576/playlist_bad", null)
                .expand(new String[] {unknown, TRACK1}, new String[] {"Gone", "Song"}, null, new String[] {"remote", "remote"})
                .build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idle();
        // The error text is built from the title of the item that failed.
        assertEquals("Unable to play Gone", lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // An error while playing ends the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The error fires 500 ms into playback, with the codes 1 and -1004 passed through
        // unchanged.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        // This replaces TRACK1's earlier 3000 ms info for the rest of the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), failing);
        send(service.getPlayAction(), 1);
        idle();
        idleFor(500);
        assertEquals("Unable to play Song", lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Preparing,Playing,Stopped", states());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // So does a bundled file that is not in the playlist's folder.
        Playlist.Expander expander = new Playlist.Expander(context);
        // The file name is not found under this folder, so the failure happens while the source is
        // being opened and no idle() is needed before the error is checked.
        expander.folder = "Audio578638/playlist_1018904_612866_578638";
        service.setPlaylist(expander.expand(new String[] {"none.wav"}, new String[] {"None"}, null, new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play None", lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
    }

    @Test
    public void aPlayWithALoadIntentPlaysOnceItsPlaylistIsLoaded() {
        Playlist loaded = PlaylistTest.radio(context);
        // The load target is the manager class, named as a string, that the PendingIntent below
        // starts.
        Intent load = new Intent().setClassName(context, "com.velnevio.musikindieindonesia.Audio579576_PlaylistManager");
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", loaded.id);
        play.putExtra(EXTRA + "TITLE", "Radio Indie Live");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        // The service has no playlist with this id, so it holds the PLAY and fires the load intent
        // instead of playing.
        controller.withIntent(play).startCommand(0, 2);
        idle();
        assertTrue(service.isStopped());
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());

        // Another playlist loads first; then the expanded seed asks for the saved playlist once more.
        AudioService.onPlaylistLoaded(PlaylistTest.bundled(context));
        Playlist seed = new Playlist.Expander(loaded.id, null).build();
        // The seed carries the awaited id. Delivering it twice still starts exactly one more load,
        // as the two checks below show.
        AudioService.onPlaylistExpanded(seed);
        AudioService.onPlaylistExpanded(seed);
        idle();
        // Neither the other playlist nor the empty seed is adopted.
        assertNull(service.getPlaylist());
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());
        assertNull(shadowOf(context).getNextStartedService());

        AudioService.onPlaylistLoaded(loaded);
        idle();
        // The loaded instance itself becomes the service's playlist, and playback starts without
        // another PLAY.
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertSame(loaded.getItem(1), service.getCurrentItem());
    }
}
