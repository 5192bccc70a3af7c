/*
 * Runs the three playlist managers' EXPAND, SAVE, LOAD and CANCEL intents and checks their
 * broadcasts, saved files, persisted status and the hooks into AudioService. handle() builds a
 * manager and calls onHandleIntent on the test thread, which makes each intent synchronous, then
 * idles the main looper so that LocalBroadcastManager delivers what was sent. A shared stub server
 * supplies the podcast feed and audio addresses. FeedManager swaps in a test feed address. Tests
 * that need a waiting AudioService keep it in the audio field so that tearDown destroys it.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

// The three playlist managers driven by their own intents: EXPAND (with the podcast feed of the
// stub server), SAVE and LOAD, their broadcasts, persisted status and AudioService hooks.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra prefix is shared by every manager. Manager-specific actions and broadcasts instead
     * use "action." or "broadcast." after the manager's own prefix.
     */
    private static final String EXTRA = "com.velnevio.musikindieindonesia.PlaylistManager.extra.";
    private static final String M466 = "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.";
    private static final String FOLDER = "Audio579466/playlist_1018904_612866_579466";
    private static final String FILE = "Audio579466_playlist.json";
    /**
     * The order matters because expandIntent reads these by position as files, titles,
     * descriptions and types.
     */
    private static final int[] ARRAYS_466 = {R.array.Audio579466_track_files, R.array.Audio579466_track_titles,
            R.array.Audio579466_track_descriptions, R.array.Audio579466_track_types};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        server = StubServer.shared();
        // Only M466's broadcasts are registered by default. Tests for the other managers add their
        // own prefix to the same receiver.
        listen(M466);
    }

    @After
    public void tearDown() {
        // This single call removes every filter the receiver was registered with, including those
        // added by listen() in individual tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A running AudioService stays the static hooks' target else.
        if (audio != null) {
            audio.destroy();
        }
    }

    @Test
    public void expandFetchesFeedSavesAndTellsAudioService() {
        // The AudioService must already be holding its PLAY so that the expand hook has something
        // to act on.
        waitingAudioService(M466, FOLDER, Audio579466_PlaylistManager.class);
        Audio579466_PlaylistManager.setCurrentPlaylist(seed(FOLDER));

        handle(Audio579466_PlaylistManager.class, expandIntent(M466, Audio579466_PlaylistManager.class, ARRAYS_466, FILE));

        // With SAVE_AFTER_EXPANDING set, EXPANDED is broadcast before SAVED and nothing else is
        // sent.
        assertActions(M466, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(FOLDER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio579466_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, expanded.folder);
        // The stub feed lists two episodes, and their channel title becomes each item's album.
        assertEquals(2, expanded.size());
        AudioItem episode = expanded.getItem(1);
        assertEquals("Episode 2", episode.title);
        assertEquals("Stub episode number 2.", episode.description);
        assertEquals(server.url("/audio/track2.mp3"), episode.uri);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        assertEquals("Stub Podcast", episode.album);
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, Audio579466_PlaylistManager.getStatus(app));
        // onPlaylistExpanded: the waiting PLAY asks for its saved playlist once more.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(M466 + "action.LOAD", reload.getAction());
        assertEquals(FILE, reload.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfFreshFileGivesPlaylistToWaitingAudioService() {
        // saveExpanded leaves FILE on disk. The current playlist is then cleared so that the LOAD
        // below has to read it back from the file.
        saveExpanded();
        AudioService audioService = waitingAudioService(M466, FOLDER, Audio579466_PlaylistManager.class);
        // A 5000 ms media info lets the loaded first track prepare and reach the Playing state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/audio/track1.mp3")),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio579466_PlaylistManager.setCurrentPlaylist(null);

        handle(Audio579466_PlaylistManager.class, Audio579466_PlaylistManager.createLoadIntent(app, FILE));

        assertActions(M466, "PLAYLIST_LOADED");
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Audio579466_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, loaded.id);
        assertEquals(FOLDER, loaded.folder);
        assertEquals(server.url("/audio/track2.mp3"), loaded.getItem(1).uri);
        assertEquals(PlaylistStatus.FRESH, Audio579466_PlaylistManager.getStatus(app));
        // onPlaylistLoaded: the waiting PLAY now plays the loaded playlist.
        assertSame(loaded, audioService.getPlaylist());
        assertEquals(AudioService.State.Playing, audioService.getState());
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndNoFilename() throws InterruptedException {
        saveExpanded();
        // The file is at least 20 ms old when loaded, which exceeds the 10 ms maximum age below,
        // so it counts as STALE.
        Thread.sleep(20);
        Intent load = new Intent(M466 + "action.LOAD", null, app, Audio579466_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        handle(Audio579466_PlaylistManager.class, load);
        assertNotLoaded(PlaylistStatus.STALE);

        handle(Audio579466_PlaylistManager.class, Audio579466_PlaylistManager.createLoadIntent(app, "none.json"));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // FILE is overwritten with text that is not valid JSON, so parsing fails with
        // ERROR_LOADING.
        write(FILE, "{ not json");
        handle(Audio579466_PlaylistManager.class, Audio579466_PlaylistManager.createLoadIntent(app, FILE));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        // An empty filename yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED, though its
        // status extra is still ERROR_LOADING.
        handle(Audio579466_PlaylistManager.class, Audio579466_PlaylistManager.createLoadIntent(app, ""));
        assertActions(M466, "ERROR");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandOfFeedServerCannotGiveReportsError() {
        Audio579466_PlaylistManager.setCurrentPlaylist(seed(FOLDER));
        // The stub server has nothing at this path, so fetching the feed fails.
        FeedManager.feed = server.url("/missing");

        handle(FeedManager.class, expandIntent(M466, FeedManager.class, ARRAYS_466, FILE));

        assertActions(M466, "ERROR");
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(FOLDER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A failed expand writes no file, even though saving after expanding was requested.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelWhileExpandingReportsCancelled() throws Exception {
        Audio579466_PlaylistManager.setCurrentPlaylist(seed(FOLDER));
        // A feed host that takes the request and does not answer until it is closed.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The accept() below gives up after 30 s, failing the test instead of hanging if the
        // worker never connects.
        host.setSoTimeout(30000);
        FeedManager.feed = "http://localhost:" + host.getLocalPort() + "/feed.xml";
        final Intent expand = expandIntent(M466, FeedManager.class, ARRAYS_466, FILE);
        // Only create() runs. onHandleIntent is invoked on a separate thread so the test thread
        // stays free to send CANCEL.
        final FeedManager manager = Robolectric.buildIntentService(FeedManager.class, expand).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // accept() returns once the worker's feed request connects, which means expanding is now
        // under way.
        Socket request = host.accept();
        // While expanding, the manager also reports itself as loading and busy.
        assertTrue(Audio579466_PlaylistManager.isExpanding(app));
        assertTrue(Audio579466_PlaylistManager.isLoading(app));
        assertTrue(Audio579466_PlaylistManager.isBusy(app));

        // CANCEL arrives through onStartCommand on the test thread while the worker is still
        // blocked in onHandleIntent.
        manager.onStartCommand(new Intent(M466 + "action.CANCEL", null, app, FeedManager.class), 0, 2);
        // Closing both sockets ends the blocked read so that onHandleIntent can finish and report
        // the cancellation.
        request.close();
        host.close();
        worker.join(30000);
        assertFalse(worker.isAlive());
        // The worker thread only posted its broadcasts, so idling the looper delivers them.
        shadowOf(Looper.getMainLooper()).idle();

        assertActions(M466, "ERROR");
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio579466_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveOfHandedOverPlaylistKeepsStatus() {
        Intent save = new Intent(M466 + "action.SAVE", null, app, Audio579466_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        // With no current playlist there is nothing to save, so SAVE reports ERROR_SAVING.
        Audio579466_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio579466_PlaylistManager.class, save);
        assertActions(M466, "ERROR");
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The handed-over playlist has one track and an explicit description. SAVE writes it as it
        // is.
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.folder = FOLDER;
        Audio579466_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {server.url("/audio/track1.mp3")},
                new String[] {"One"}, new String[] {"First"}, new String[] {"remote"}).build());
        handle(Audio579466_PlaylistManager.class, save);

        assertActions(M466, "PLAYLIST_SAVED");
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio579466_PlaylistManager.getStatus(app));
        // After a save the status is SAVED, and none of the busy flags remain set.
        assertFalse(Audio579466_PlaylistManager.isBusy(app));
        assertFalse(Audio579466_PlaylistManager.isLoading(app));
        assertFalse(Audio579466_PlaylistManager.isExpanding(app));
        // Loading the file back restores the saved title, which shows that SAVE wrote the
        // handed-over playlist.
        handle(Audio579466_PlaylistManager.class, Audio579466_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("One", Audio579466_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void audio578638ManagerExpandsSavesAndLoadsAssets() {
        // This manager exposes its prefix through a getter, and that value is used for both
        // listening and building intents.
        String prefix = Audio578638_PlaylistManager.getActionPrefix();
        String folder = "Audio578638/playlist_1018904_612866_578638";
        listen(prefix);
        Audio578638_PlaylistManager.setCurrentPlaylist(seed(folder));
        handle(Audio578638_PlaylistManager.class, expandIntent(prefix, Audio578638_PlaylistManager.class,
                new int[] {R.array.Audio578638_track_files, R.array.Audio578638_track_titles,
                        R.array.Audio578638_track_descriptions, R.array.Audio578638_track_types}, "Audio578638_playlist.json"));
        assertActions(prefix, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

        Audio578638_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio578638_PlaylistManager.class, Audio578638_PlaylistManager.createLoadIntent(app, "Audio578638_playlist.json"));
        assertActions(prefix, "PLAYLIST_LOADED");
        Playlist loaded = Audio578638_PlaylistManager.getCurrentPlaylist();
        assertEquals(folder, loaded.folder);
        assertEquals(3, loaded.size());
        // A bundled track keeps only its bare file name as its uri, and isAsset() marks it as
        // resolved against the playlist folder.
        assertEquals("track1.wav", loaded.getItem(0).uri);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.FRESH, Audio578638_PlaylistManager.getStatus(app));
        assertFalse(Audio578638_PlaylistManager.isBusySaving(app));
    }

    @Test
    public void audio579576ManagerExpandsSavesAndLoadsRemoteAndStream() {
        String prefix = Audio579576_PlaylistManager.getActionPrefix();
        String folder = "Audio579576/playlist_1018904_612866_579576";
        listen(prefix);
        // This manager uses setLoadedPlaylist, getLoadedPlaylist and readStatus where the others
        // use the current-playlist and getStatus names.
        Audio579576_PlaylistManager.setLoadedPlaylist(seed(folder));
        Intent expand = expandIntent(prefix, Audio579576_PlaylistManager.class,
                new int[] {R.array.Audio579576_track_files, R.array.Audio579576_track_titles,
                        R.array.Audio579576_track_descriptions, R.array.Audio579576_track_types}, "Audio579576_playlist.json");
        handle(Audio579576_PlaylistManager.class, expand);
        assertActions(prefix, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

        Audio579576_PlaylistManager.setLoadedPlaylist(null);
        handle(Audio579576_PlaylistManager.class, Audio579576_PlaylistManager.createLoadIntent(app, "Audio579576_playlist.json"));
        assertActions(prefix, "PLAYLIST_LOADED");
        Playlist loaded = Audio579576_PlaylistManager.getLoadedPlaylist();
        assertEquals(folder, loaded.id);
        assertEquals(server.url("/audio/track1.mp3"), loaded.getItem(0).uri);
        // The second entry of this manager's arrays is loaded as a live stream.
        assertTrue(loaded.getItem(1).type.isLiveStream());
        assertEquals(PlaylistStatus.FRESH, Audio579576_PlaylistManager.readStatus(app));
        assertFalse(Audio579576_PlaylistManager.isLoadingOrExpanding(app));

        // A CANCEL before the EXPAND is handled: one cancel error, and the status stays cancelled.
        Audio579576_PlaylistManager manager = Robolectric.buildIntentService(Audio579576_PlaylistManager.class, expand).create().get();
        // Start id 1 is used. The broadcasts are cleared next, so only what the following EXPAND
        // produces is checked.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio579576_PlaylistManager.class), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertActions(prefix, "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio579576_PlaylistManager.readStatus(app));
    }

    // Audio579466's manager whose track-files array names the test's feed instead of the shipped one.
    public static class FeedManager extends Audio579466_PlaylistManager {
        /**
         * This field is volatile because the worker thread in the cancel test reads it through
         * getResources() after the test thread has set it.
         */
        static volatile String feed;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // A Resources wrapper built on the same assets, metrics and configuration replaces
            // only the track-files array and delegates every other lookup.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Example: a lookup of Audio579466_track_files returns the one-element array
                    // holding feed, while the titles array still comes from the real resources.
                    return id == R.array.Audio579466_track_files ? new String[] {feed} : resources.getStringArray(id);
                }
            };
        }
    }

    // The playlist an activity hands to its manager before EXPAND: only the folder, no tracks.
    private Playlist seed(String folder) {
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.folder = folder;
        return expander.build();
    }

    private Intent expandIntent(String prefix, Class<?> manager, int[] arrays, String filename) {
        // Each array id goes under its own extra. The filename is where a save writes and where a
        // later LOAD reads.
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Every expand in these tests therefore also saves, which is why PLAYLIST_SAVED always
        // follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Afterwards FILE holds the expanded feed playlist, and M466's current playlist is the
     * expanded one.
     */
    private void saveExpanded() {
        Audio579466_PlaylistManager.setCurrentPlaylist(seed(FOLDER));
        handle(Audio579466_PlaylistManager.class, expandIntent(M466, Audio579466_PlaylistManager.class, ARRAYS_466, FILE));
        assertActions(M466, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    // An AudioService holding a PLAY for the playlist that waits for the manager to load it.
    private AudioService waitingAudioService(String prefix, String playlistId, Class<?> manager) {
        // Only create() runs, so no start intent is delivered before the PLAY below.
        audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
        // The load intent always names FILE, so the hooks' re-request can be checked against that
        // filename.
        load.putExtra(EXTRA + "FILENAME", FILE);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // The service has no playlist yet, so it keeps this PLAY waiting and starts the load.
        service.onStartCommand(play, 0, 1);
        // Clearing the started services means later checks see only the services that the hooks
        // start.
        shadowOf(app).clearStartedServices();
        return service;
    }

    // Runs one intent the way the IntentService worker does and delivers the broadcasts it sent.
    private <T extends android.app.IntentService> void handle(Class<T> manager, Intent intent) {
        // Only create() runs. The intent is handled below by a direct call instead of through the
        // IntentService worker.
        T service = Robolectric.buildIntentService(manager, intent).create().get();
        // Clearing before handling means assertActions sees only what this one intent sends.
        broadcasts.clear();
        // FeedManager extends Audio579466_PlaylistManager, so it takes the first branch. Any class
        // other than these managers reaches the last cast and fails there.
        if (service instanceof Audio579466_PlaylistManager) {
            ((Audio579466_PlaylistManager) service).onHandleIntent(intent);
        }
        else if (service instanceof Audio578638_PlaylistManager) {
            ((Audio578638_PlaylistManager) service).onHandleIntent(intent);
        }
        else {
            ((Audio579576_PlaylistManager) service).onHandleIntent(intent);
        }
        // LocalBroadcastManager hands broadcasts to the main looper, so they reach the receiver
        // only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Every manager broadcast, including PLAYLIST_NOT_LOADED, is captured, so assertActions
        // can detect any unexpected extra broadcast.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Order and count must match exactly. For example, ("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")
     * fails if only one of them was sent.
     */
    private void assertActions(String prefix, String... names) {
        List<String> expected = new ArrayList<>();
        for (String name : names) {
            expected.add(prefix + "broadcast." + name);
        }
        List<String> actual = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actual.add(intent.getAction());
        }
        assertEquals(expected, actual);
    }

    /**
     * The STATUS extra carries the enum's name, and the same status must also be the persisted
     * one.
     */
    private void assertNotLoaded(PlaylistStatus status) {
        assertActions(M466, "PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio579466_PlaylistManager.getStatus(app));
    }

    /**
     * Writes raw text to the managers' files directory. An IOException is turned into an
     * AssertionError so callers need no throws clause.
     */
    private void write(String filename, String text) {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), filename))) {
            out.write(text.getBytes("UTF-8"));
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
