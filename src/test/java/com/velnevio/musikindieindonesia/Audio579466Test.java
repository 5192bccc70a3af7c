/*
 * Checks the Audio579466 podcast screen against its playlist manager, running the manager's
 * intents by hand because Robolectric only records started services. setUp resets the static
 * playlist, the cache registry and HostManager's switches, binds real AudioService and
 * AudioCacheService instances, and records each manager broadcast. tearDown destroys the screen
 * and services and unregisters the receiver so that no receiver reaches the next test. Tests open
 * the screen, run the manager with runManager, and compare the actions, the broadcasts and the
 * rows shown.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

// The podcast screen Audio579466: opened from the launcher it loads its playlist through its
// manager (LOAD, EXPAND of the stub server's feed when not found or stale, SAVE) and shows the
// feed's episodes; the refresh action expands the feed again with progress on the refresh item.
@RunWith(RobolectricTestRunner.class)
public class Audio579466Test {

    /**
     * Prefix of the manager's action and broadcast names; the helpers strip it plus "action." or
     * "broadcast." to get short names.
     */
    private static final String M = Audio579466_PlaylistManager.getPrefix();
    /**
     * Saved playlist file under getFilesDir(); tests check that it exists and rewrite its
     * timestamp.
     */
    private static final String FILE = "Audio579466_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    // "BROADCAST[:STATUS]" for each broadcast of the manager, in order.
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS");
            // An action of M + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded
            // as "PLAYLIST_NOT_LOADED:NOT_FOUND"; without a status, only the name is recorded.
            broadcasts.add(intent.getAction().substring(M.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
        }
    };
    private ActivityController<Audio579466> controller;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audio579466 screen;

    @Before
    public void setUp() {
        StubServer.shared();
        // The manager's playlist and the cache registry are static: start without other tests' ones.
        Audio579466_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio579466_cache.dat", null);
        HostManager.hold = null;
        HostManager.feed = null;
        // The host's part: the screen's binds reach the two services.
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.velnevio.musikindieindonesia.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.velnevio.musikindieindonesia.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded. Adding DEFAULT to the filter lets broadcasts
        // that carry that category still match.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen's and services' receivers must go with it.
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Runs anything the teardown posted before the next test starts.
        idle();
    }

    @Test
    public void opensExpandsFeedSavesItAndLoadsItNextTime() {
        open();
        assertEquals("Indie Podcast", screen.getSupportActionBar().getTitle().toString());

        // First open: LOAD finds no file (NOT_FOUND), so EXPAND fetches the feed. PLAYLIST_SAVED
        // follows without any SAVE action, and the file is left on disk.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rowTitles());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Every stop saves the playlist.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), runManager());
        // Clearing the static playlist makes the next open read the saved file rather than a
        // playlist held in memory.
        Audio579466_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        open();

        // Second open: LOAD finds a fresh file, so no EXPAND is started.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rowTitles());
    }

    @Test
    public void refreshExpandsFeedAgainWithProgressUntilExpandedOrFailed() {
        open();
        runManager();
        MenuItem refresh = menuItem(R.id.refresh);
        assertNotNull(refresh);
        assertFalse(refresh.isActionViewExpanded());

        // The refresh item's action view is expanded while the manager works and collapsed once
        // the result broadcast arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        broadcasts.clear();
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());

        // A feed the server cannot give: the manager reports ERROR_EXPANDING and the rows stay.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        broadcasts.clear();
        // The refresh's EXPAND intent is taken off the queue and run by HostManager with its feed
        // pointed at /missing, instead of through runManager.
        Intent expand = shadowOf(app).getNextStartedService();
        HostManager.feed = StubServer.shared().url("/missing");
        Robolectric.buildIntentService(HostManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rowTitles());
    }

    @Test
    public void restartReloadsSavedPlaylistAndExpandsItWhenStale() throws Exception {
        open();
        runManager();
        controller.pause().stop();
        assertEquals(Arrays.asList("SAVE"), runManager());
        // Saved two days ago: older than the day the screen accepts.
        File saved = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Sets the timestamp two days back (2*24*60*60*1000 = 172800000 ms), so LOAD reports
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        broadcasts.clear();

        // restart().resume() takes the screen through start again, which starts LOAD.
        controller.restart().resume();
        idle();

        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rowTitles());
    }

    @Test
    public void recreatedWhileManagerExpandsStartsNothingAndShowsProgressUntilExpanded() throws Exception {
        open();
        runManager();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        final Intent expand = shadowOf(app).getNextStartedService();
        final HostManager manager = Robolectric.buildIntentService(HostManager.class, expand).create().get();
        // The latch is set before the worker starts, so the worker's getResources call blocks
        // after the manager reports expanding.
        HostManager.hold = new CountDownLatch(1);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // Waits up to 30 s, counted in nanoseconds, for the manager to report the expand as
        // running.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!Audio579466_PlaylistManager.isExpanding(app)) {
            assertTrue("not expanding", System.nanoTime() < end);
            Thread.sleep(10);
        }
        broadcasts.clear();

        // The screen is recreated while the worker is held. The new screen sees the expand in
        // progress, starts no manager action and shows progress at once.
        controller.recreate();
        screen = controller.get();
        idle();

        assertEquals(new ArrayList<String>(), runManager());
        MenuItem refresh = menuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Releasing the latch lets the worker finish. Its broadcasts reach the new screen, which
        // collapses the progress view.
        HostManager.hold.countDown();
        worker.join(30000);
        assertFalse(worker.isAlive());
        idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), rowTitles());
    }

    // Audio579466's manager as the host runs it, with two host conditions: its worker can be held
    // once it reports EXPANDING, and the feed can be one the server cannot give.
    public static class HostManager extends Audio579466_PlaylistManager {
        /**
         * Shared with the worker thread, hence volatile; null means the worker is not held.
         */
        static volatile CountDownLatch hold;
        /**
         * null keeps the real resources; otherwise the track file array becomes this single
         * address.
         */
        static volatile String feed;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            try {
                // Waits up to 30 s, so a test that never counts down fails instead of hanging.
                if (hold != null && !hold.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError("not let go on");
                }
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (feed == null) {
                return resources;
            }
            // A wrapper over the same assets, metrics and configuration that changes only
            // Audio579466_track_files.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio579466_track_files ? new String[] {feed} : resources.getStringArray(id);
                }
            };
        }
    }

    private void open() {
        // setup() runs create, start and resume; the idle() after it delivers what was queued on
        // the main looper.
        controller = Robolectric.buildActivity(Audio579466.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's part: each manager intent the screen started (Robolectric only records them) is
    // run as the IntentService worker runs it, and its broadcasts are delivered. Returns the actions.
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains every started service. Intents for other components leave the queue without being
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio579466_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                actions.add(intent.getAction().substring(M.length() + "action.".length()));
                // A fresh manager runs each intent on the test thread. idle() then delivers its
                // broadcasts before the next intent.
                Robolectric.buildIntentService(Audio579466_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
            }
        }
        return actions;
    }

    private List<String> rowTitles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so the RecyclerView creates its child
        // rows; without layout there are no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private MenuItem menuItem(int id) {
        // Reads the support toolbar's menu so that the same MenuItem's action-view state can be
        // watched over time.
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }
}
