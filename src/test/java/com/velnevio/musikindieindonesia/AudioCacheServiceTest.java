/*
 * Tests AudioCacheService in isolation by sending it intents through a ServiceController and
 * calling its methods, while a LocalBroadcastManager receiver records every cache broadcast for
 * later assertions. Services that the cache service starts are built on demand from their class
 * names and fed their intents by runStartedServices. waitFor repeatedly runs those services and
 * idles the main looper until a condition holds or thirty seconds pass. The static cache maps are
 * cleared before and after every test, and each test runs against its own server on a free port.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The download cache: AudioCacheService driven by its intents and its binder, its helper
 * services started from the intents it sends (the host's part), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every action and extra name that the tests build and match against.
     */
    private static final String P = "com.velnevio.musikindieindonesia.";
    /**
     * The cache files whose registered maps are static and must be forgotten between tests.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Audio578638_cache.dat"};

    private StubServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per helper service class name, so repeated starts reach the same instance;
     * all of them are destroyed in tearDown.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    /**
     * Every recorded broadcast in arrival order; last() and statuses() scan this list, so clearing
     * it resets what later waits can find.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A start id shared by the cache service and the helpers, incremented before each use, so no
     * two startCommand calls get the same id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The cache registry is static: start this test without other tests' maps.
        forgetCaches();
        // Port 0 takes any free port, so URLs must come from server.url().
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here are recorded; CATEGORY_DEFAULT is added so broadcasts that
        // carry that category still match.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver behind
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<?> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop();
        forgetCaches();
    }

    private static void forgetCaches() {
        for (String name : CACHE_FILES) {
            // Registering null under a name forgets the map kept for it.
            AudioCacheService.putCache(name, null);
        }
    }

    private void send(Intent intent) {
        // Delivers the intent to onStartCommand with the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit intent to AudioCacheService, with the URL as the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", url);
    }

    /** Hands each service the app started to its class, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Reads the started-service queue until it is empty, so a service started by a helper
        // during this loop is handled in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> helper = helpers.get(name);
            if (helper == null) {
                // The component name is loaded with Class.forName, and the service is built and
                // created only the first time that class appears.
                helper = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                helpers.put(name, helper);
            }
            helper.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // A deadline thirty seconds from now, in nanoseconds; the test fails once it passes.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            runStartedServices();
            // Idling the main looper delivers the local broadcasts queued there by worker threads
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            // The 10 ms pause gives background downloads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    private Intent last(String action) {
        // Returns the latest matching broadcast, or null if none has arrived.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    private Intent last(String action, String extra, String value) {
        Intent found = null;
        for (Intent intent : received) {
            // Calling equals on value avoids a null dereference when the extra is absent.
            if (intent.getAction().equals(P + action) && value.equals(intent.getStringExtra(P + extra))) {
                found = intent;
            }
        }
        return found;
    }

    /** The STATUS_CHANGE statuses broadcast for key, repeats in a row dropped. */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")
                    && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // Only consecutive repeats are dropped: QUEUED, DOWNLOADING, DOWNLOADING,
                // DOWNLOADED becomes QUEUED, DOWNLOADING, DOWNLOADED, while a status that comes
                // back later is kept.
                if (list.isEmpty() || !list.get(list.size() - 1).equals(status)) {
                    list.add(status);
                }
            }
        }
        return list;
    }

    private String download(String url) throws Exception {
        send(cacheIntent("DOWNLOAD", url));
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED", "extra.FROM_URI", url) != null);
        // Returns TO_PATH from the latest DOWNLOADED broadcast, which belongs to this URL as long
        // as no other download ends in the meantime.
        return last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the URL straight from the server in 8 KB chunks so the stored file can be compared
        // byte for byte.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadStoresTheServedFileAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("/audio/track1.mp3");
        // An immutable broadcast PendingIntent; the test later looks for its action among the
        // app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent intent = cacheIntent("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        send(intent);
        // While the download is queued, the service runs in the foreground with the download
        // notification; once the download finishes, foreground is stopped.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        Intent done = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The file is kept in the audio folder under the cache directory, at the path that
        // getFilePath gives for the item's file name.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(fetch(url), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(service.getItem(url).fileName));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.getItem(url).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
        boolean autoplaySent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            autoplaySent |= "test.AUTOPLAY".equals(sent.getAction());
        }
        assertTrue(autoplaySent);
    }

    @Test
    public void cachedUrlIsNotFetchedAgainAndBadAnswersEndInError() throws Exception {
        String url = server.url("/audio/track1.mp3");
        String path = download(url);
        // A second request for a URL that is already cached sends ALREADY_IN_CACHE with the same
        // path and starts no service.
        send(cacheIntent("DOWNLOAD", url));
        shadowOf(Looper.getMainLooper()).idle();
        Intent already = last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(url, already.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        // nothing was queued, so no download notification stays up
        assertTrue(shadowOf(service).isForegroundStopped());

        // A missing path and an HTML page both run QUEUED, DOWNLOADING, ERROR, leave neither the
        // file nor its .part file, and report an error message that names the URL.
        for (String bad : new String[] {server.url("/missing"), server.url("/page.html")}) {
            send(cacheIntent("DOWNLOAD", bad));
            waitFor(() -> statuses(bad).contains("ERROR"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(bad));
            assertFalse(new File(service.getLocalPath(bad)).exists());
            assertFalse(new File(service.getLocalPath(bad) + ".part").exists());
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(bad, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(bad));
        }
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloads() throws Exception {
        String stream = server.url("/stream");
        String track = server.url("/audio/track2.mp3");
        service.startDownload(stream);
        // The test waits for the stream to be running before it queues the track.
        waitFor(() -> service.getItem(stream).status == CacheItem.CacheStatus.DOWNLOADING);
        // the track waits behind the running stream download
        service.startDownload(track);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(track).status);
        // The queued track is cancelled before it ever reaches DOWNLOADING and the running stream
        // is cancelled after it; both end CANCELLED, and the audio folder ends empty.
        service.cancelDownload(track);
        service.cancelDownload(stream);

        waitFor(() -> statuses(stream).contains("CANCELLED") && statuses(track).contains("CANCELLED"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(stream));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(track));
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileButNotWhileOffline() throws Exception {
        String url = server.url("/audio/track1.mp3");
        File file = new File(download(url));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, DELETE does nothing: the file stays, no DELETED is sent, and
        // downloaded stays true.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(cacheIntent("DELETE", url));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertNull(last("AudioCache.broadcast.DELETED"));
        assertTrue(service.getItem(url).downloaded);

        // Once the network is back, the same request deletes the file and returns the item to
        // READY.
        shadowOf(cm).setActiveNetworkInfo(network);
        send(cacheIntent("DELETE", url));
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);

        // the deletion ends after the service is gone
        received.clear();
        file = new File(download(url));
        send(cacheIntent("DELETE", url));
        // The service is destroyed right after the DELETE request, yet the file is still removed
        // and DELETED is still sent.
        controller.destroy();
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void screenCacheFilesAreMergedSavedAndLoadedBack() throws Exception {
        // the file a screen kept before the shared cache file
        AudioCacheMap old = new AudioCacheMap(null);
        // Marks one URL as downloaded, with a path under the map's directory, and saves the map
        // under the screen's file name.
        old.setPath("http://localhost/old.mp3", new File(old.getDirectory(), "old.mp3").getPath());
        old.setDownloaded("http://localhost/old.mp3", true);
        old.setStatus("http://localhost/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio578638_cache.dat", old);

        // Binds as a screen does; the ServiceBinder's reference yields the running service
        // instance.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).reference.get();
        // an item of the unnamed cache the service starts with
        bound.setStatus("http://localhost/new.mp3", CacheItem.CacheStatus.QUEUED);
        // Switching loads audio_cache.dat, which reports FILE_NOT_FOUND and an ERROR. The merge
        // then adds the old item and removes the screen's file.
        bound.switchCache("audio_cache.dat");
        bound.mergeCacheFile("Audio578638_cache.dat");
        waitFor(() -> last("AudioCache.broadcast.LOADED") != null
                && !app.getFileStreamPath("Audio578638_cache.dat").exists());
        // audio_cache.dat does not exist yet
        assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "extra.FILENAME", "audio_cache.dat"));
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        assertTrue(bound.getItem("http://localhost/old.mp3").downloaded);
        // The item set before the switch survives both the switch and the merge.
        assertEquals(CacheItem.CacheStatus.QUEUED, bound.getItem("http://localhost/new.mp3").status);
        // a merged file is not asked for again
        bound.mergeCacheFile("Audio578638_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());

        send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // a change while the save runs is still unsaved once it is confirmed
        Thread.sleep(5);
        bound.setProgress("http://localhost/old.mp3", 7);
        Thread.sleep(5);
        // Because the change arrived while the first save ran, the following ONLY_IF_CHANGED save
        // still writes the file and sends SAVED.
        waitFor(() -> last("AudioCache.broadcast.SAVED", "extra.FILENAME", "audio_cache.dat") != null);
        received.clear();
        send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        waitFor(() -> last("AudioCache.broadcast.SAVED", "extra.FILENAME", "audio_cache.dat") != null);
        // LOAD_CACHE reads the file back, and the old item is still downloaded.
        send(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        waitFor(() -> last("AudioCache.broadcast.LOADED", "extra.FILENAME", "audio_cache.dat") != null);
        assertTrue(bound.getItem("http://localhost/old.mp3").downloaded);

        // a new process: the service saves on its way out, the registered maps are gone
        received.clear();
        controller.destroy();
        waitFor(() -> last("AudioCacheSaver.broadcast.SAVED") != null);
        // Forgetting the registered map makes the new service read the file rather than reuse the
        // map in memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = controller.get();
        next.switchCache("audio_cache.dat");
        waitFor(() -> last("AudioCache.broadcast.LOADED", "extra.FILENAME", "audio_cache.dat") != null);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.getItem("http://localhost/old.mp3").status);
        assertTrue(next.isCached("http://localhost/old.mp3"));
        assertEquals(new File(old.getDirectory(), "old.mp3").getPath(),
                next.getLocalPath("http://localhost/old.mp3"));
    }

    @Test
    public void itemChangesAreBroadcast() throws Exception {
        String key = server.url("/audio/track2.mp3");
        // Each of the three setters sends one broadcast carrying the key as FILE, so three are
        // counted.
        service.setProgress(key, 42);
        service.setStatus(key, CacheItem.CacheStatus.PLAYING);
        service.setDownloaded(key, true);
        shadowOf(Looper.getMainLooper()).idle();
        CacheItem item = service.getItem(key);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheStatus.PLAYING, item.status);
        assertTrue(item.downloaded);
        int changes = 0;
        for (Intent intent : received) {
            changes += key.equals(intent.getStringExtra(P + "extra.FILE")) ? 1 : 0;
        }
        assertEquals(3, changes);
    }
}
