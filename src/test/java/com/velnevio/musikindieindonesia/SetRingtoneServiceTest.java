/*
 * Tests SetRingtoneService by calling onHandleIntent directly with an item, the playlist folder it
 * belongs to and a RingtoneManager type, then idling the main looper so its local broadcasts
 * arrive. A receiver registered in setUp records the action of each RINGTONE_SET or ERROR
 * broadcast. Success checks compare the MediaStore row, the type's default sound URI and the
 * written file's bytes with bytes the test reads itself from the assets or the stub server.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

// SetRingtoneService started with an item, its playlist folder and a RingtoneManager type.
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions all share this prefix.
     */
    private static final String PREFIX = "com.velnevio.musikindieindonesia.SetRingtoneService.";
    /**
     * Asset items are resolved under this assets folder, so track1.wav is read from
     * FOLDER/track1.wav.
     */
    private static final String FOLDER = "Audio578638/playlist_1018904_612866_578638";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Records only action names; assertSet clears the list before each start.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.shared();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered here and removed in tearDown so receivers do not carry over between tests.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void setsAssetOrRemoteFileAsRingtoneNotificationAndAlarm() throws IOException {
        AudioItem asset = new AudioItem("Pagi di Bandung", "A short A note", "track1.wav", AudioItem.Type.ASSET);
        AudioItem remote = new AudioItem("Lagu Pilihan", "A song", server.url("/audio/track1.mp3"), AudioItem.Type.REMOTE);
        // Expected bytes are read independently of the service: from the assets for the asset and
        // by URL for the remote file.
        byte[] assetBytes = read(app.getAssets().open(FOLDER + "/track1.wav"));
        byte[] remoteBytes = read(new URL(remote.uri).openStream());

        assertSet(asset, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, assetBytes);
        // The same remote track is set twice, as notification and then as alarm, each check
        // finding its own type's default row.
        assertSet(remote, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, remoteBytes);
        assertSet(remote, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, remoteBytes);
    }

    @Test
    public void itemThatCannotBeReadGivesError() {
        // The stub server's /missing path, with a null description.
        AudioItem missing = new AudioItem("Gone", null, server.url("/missing"), AudioItem.Type.REMOTE);

        start(missing, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No MediaStore row is written on failure.
            assertEquals(0, rows.getCount());
        }
        // No default sound is set for the type either.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // The default sound of the type is a MediaStore row flagged for that type only, whose file in
    // the type's public folder holds the item's audio.
    private void assertSet(AudioItem item, int type, String directory, String flag, byte[] audio) throws IOException {
        // Cleared because one test calls this several times.
        broadcasts.clear();
        start(item, type);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        // The default sound URI of the type points at the MediaStore row written for it.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(item.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (String column : flags) {
                // The column name is the assertion message; only the type's own flag is 1.
                assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
            }
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The file lands directly in the type's public folder under external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        }
    }

    private void start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Called on the test thread, so the work finishes before the looper idles to deliver the
        // broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies 8 KiB at a time until read returns -1, then closes the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
