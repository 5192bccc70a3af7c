/*
 * Drives the Audio579576 screen through its real lifecycle, touch and menu callbacks, then checks
 * both the views and the bound AudioService and cache service. setUp registers durations for the
 * remote file and the stream with ShadowMediaPlayer and clears the static playlist before each
 * test opens the screen. The helpers turn a row position and a group id into the matching
 * context-menu item, or an id into an options-menu item, call the screen's selection handler, and
 * then call deliver(). The tests cover playback controls, stored shuffle and repeat modes,
 * sharing, the track-info dialog, ringtone permissions, downloads through FileDownloader, and
 * returning to a service that is still playing.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The Audio579576 screen (a remote file and a live stream on the stub server) opened as the
 * launcher opens it, bound to a real AudioService and AudioCacheService through ScreenHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio579576Test extends ScreenHost<Audio579576> {

    /**
     * The first row's file; setUp gives it a 65000 ms duration, which the screen shows as a 1:05
     * total.
     */
    private static final String REMOTE = "http://localhost:18080/audio/track1.mp3";
    /**
     * The second row's live stream; the tests expect a total of 0:00 for it even though setUp
     * registers a one-hour duration.
     */
    private static final String STREAM = "http://localhost:18080/stream";

    public Audio579576Test() {
        // Passes the screen class and the name of its cache file to ScreenHost.
        super(Audio579576.class, "Audio579576_cache.dat");
    }

    @Before
    public void setUp() {
        // The fixed localhost:18080 URLs above and the status page read by the stream test must
        // answer, so the shared server is obtained before every test.
        StubServer.shared();
        // MediaInfo takes the duration in milliseconds and a preparation delay; a delay of 0 lets
        // prepare complete at once, so a tapped row plays without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The manager's playlist is static: start without other tests' one.
        Audio579576_PlaylistManager.setLoadedPlaylist(null);
    }

    private ImageView image(int id) {
        return screen.findViewById(id);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    // The row's context menu as a long press builds it, then the entry of the group is chosen.
    private boolean contextMenu(int position, int group) {
        // Calls the screen's handler directly instead of going through a view, then calls
        // deliver() before returning so the caller's assertions see its effects.
        boolean handled = screen.onContextItemSelected(contextMenuItem(position, group));
        deliver();
        return handled;
    }

    private MenuItem contextMenuItem(int position, int group) {
        // Builds the row's menu afresh on every call, so changes made since the last call, such as
        // the phone type, are reflected.
        Menu menu = contextMenu(position);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group, the last one wins; a missing group fails the
            // test and reports the group number.
            if (menu.getItem(i).getGroupId() == group) {
                found = menu.getItem(i);
            }
        }
        assertNotNull("no context menu entry of group " + group, found);
        return found;
    }

    private Menu optionsMenu() {
        // Runs both create and prepare so the menu matches what the user sees, including the
        // checked mode entries that the restart test reads.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        deliver();
    }

    private Dialog trackInfoDialog() throws Exception {
        // The info dialog can appear only after a lookup, so this waits until the latest dialog is
        // a showing AlertDialog instead of reading it at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void allowSoundSetting(boolean writeSettings) {
        // Switches the WRITE_SETTINGS app op for this app's uid between allowed and errored;
        // storage is mounted in both cases, so only the settings permission varies.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void opensWithTitleRowsIdleControlsAndStoredModes() {
        // Writes the modes under the preference file and keys that the screen reads on start;
        // commit writes synchronously, so the values are in place before open().
        app.getSharedPreferences("com.velnevio.musikindieindonesia.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        open();

        assertEquals("Indie Radio", screen.getSupportActionBar().getTitle().toString());
        // Two rows: the remote file first, then the live stream.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Lagu Pilihan", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Radio Indie Live", ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
        // Before any playback, the times are zero, there is no track title, play is shown and
        // pause is gone.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Shuffle on takes the play button's tint; the repeat indicator shows the one-track icon.
        assertEquals(image(R.id.play).getColorFilter(), image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(image(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        // The service got the screen's playlist with the stored modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        open();
        tapRow(0);

        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Lagu Pilihan", text(R.id.track_title));
        // 65000 ms from setUp shows as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The current row gets the playlist_row_current colour and the other row is transparent;
        // both backgrounds are ColorDrawables.
        assertEquals(ContextCompat.getColor(screen, R.color.playlist_row_current), ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(1).getBackground()).getColor());

        // The seek bar counts milliseconds, so 3500 ms of playback leaves it at 3000 or more,
        // while the time text shows whole seconds as 0:03.
        advance(3500);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void controlsPauseBlinkNextPreviousSeekAndStop() {
        open();
        tapRow(0);

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the time text blinks: it is invisible after 500 ms and visible again after
        // another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Next moves from the remote file in row 0 to the stream in row 1; prev returns to row 0.
        tap(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals("Radio Indie Live", text(R.id.track_title));
        // A live stream has no length.
        assertEquals("0:00", text(R.id.time_total));
        tap(R.id.prev);
        assertEquals(REMOTE, audio.getCurrentItem().uri);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag does; after the looper idles, 30000 ms
        // shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertTrue(audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        // Stop from the options menu resets the time to 0:00 and shows the play button again.
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKeptAcrossRestart() {
        open();
        // A tap on the shuffle indicator turns shuffle on, and each tap on the repeat indicator
        // moves on by one mode, from the current song to all songs, with a toast each time.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The options menu sets the modes directly, replacing what the indicators chose.
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Tears the activity down and reopens it. The menu checks the stored modes, the shuffle
        // indicator no longer has the play tint, and the repeat indicator continues from one track
        // to all tracks.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNotEquals(image(R.id.play).getColorFilter(), image(R.id.indicator_shuffle).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromOptionsAndContextMenuSendsTheTrackText() {
        open();
        // Idle: the playlist's current item; playing: the service's now-playing text; a row: that row.
        option(R.id.share);
        assertEquals("Listening to Lagu Pilihan " + REMOTE, sharedText());

        // Starting the stream changes what the options share uses from the first row to the item
        // now playing.
        tapRow(1);
        option(R.id.share);
        assertEquals("Listening to Radio Indie Live " + STREAM, sharedText());

        // Group 4 is share; it shares row 0 even while the stream plays.
        assertTrue(contextMenu(0, 4));
        assertEquals("Listening to Lagu Pilihan " + REMOTE, sharedText());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // The shadow retriever matches metadata by data source, so the source is built with a
        // header map; the tags reach the dialog only if this source equals the one used for the
        // lookup.
        DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band Indie");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Satu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        // Group 6 opens the track info.
        contextMenu(0, 6);

        Dialog dialog = trackInfoDialog();
        assertEquals("Lagu Pilihan", dialogText(dialog, R.id.title_text));
        assertEquals("Band Indie", dialogText(dialog, R.id.artist_text));
        assertEquals("Album Satu", dialogText(dialog, R.id.album_text));
        assertEquals("2020", dialogText(dialog, R.id.year_text));
        // A plain file gets no stream status line.
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertEquals("A song from the station's library", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPageAndIsKeptAcrossRecreation() throws Exception {
        open();
        contextMenu(1, 6);
        Dialog dialog = trackInfoDialog();

        String[] page;
        // Reads the status page and builds the expected text from it, so the test holds for
        // whatever values it serves. Tags are stripped and the text is split on commas into at
        // most seven fields; fields 0, 4, 2, 3 and 5 become listeners, unique, peak, max and
        // bitrate.
        try (InputStream in = new URL("http://localhost:18080/7.html").openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",", 7);
        }
        String expected = "Stream is online\nListeners: " + page[0] + " (" + page[4] + " unique)\nPeak listeners: "
                + page[2] + "\nMax listeners: " + page[3] + "\nBitrate: " + page[5] + " kbps";
        assertEquals("Radio Indie Live\n\n" + StubServer.SONG_TITLE, dialogText(dialog, R.id.title_text));
        assertEquals(expected, dialogText(dialog, R.id.shoutcast_text));

        // The recreation saves and restores the instance state, and showingTrackInfo comes back
        // true.
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Android's restoreManagedDialogs shows the saved dialog again; Robolectric's ShadowActivity
        // keeps no managed dialogs across recreation, so the test takes that step.
        screen.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(expected, dialogText(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailsShowsTheTrackAlone() throws Exception {
        // Starts and stops a server on a free port to get a stream URL that nothing answers, so
        // the status page fetch fails.
        StubServer gone = StubServer.start(0);
        String deadStream = gone.url("/stream");
        gone.stop();
        open();
        // Points row 1 at the dead URL through the service's playlist; lastBadHtml below shows
        // that the lookup used it.
        audio.getPlaylist().getItem(1).uri = deadStream;
        contextMenu(1, 6);

        Dialog dialog = trackInfoDialog();
        // The failed uri is recorded, and the dialog falls back to the title alone, with no status
        // line.
        assertEquals(deadStream, screen.lastBadHtml);
        assertEquals("Radio Indie Live", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));

        // The same uri again is not fetched: the track shows at once.
        dialog.dismiss();
        contextMenu(1, 6);
        // No lookup task is created for a uri already recorded as failed.
        assertNull(screen.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A progress dialog brought back with no lookup to resume (as Android restores it after a
        // recreation) removes itself and says the info could not be got.
        controller.recreate();
        screen = controller.get();
        // After recreation no item is waiting for a lookup, so the progress dialog shown with id 3
        // has nothing to resume.
        assertNull(screen.pendingTrackInfoItem);
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenStartsTheService() {
        // With WRITE_SETTINGS refused, group 1, the ringtone entry, first shows the permission
        // explanation.
        allowSoundSetting(false);
        open();
        contextMenu(0, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system write-settings screen for this package as an
        // activity started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.velnevio.musikindieindonesia", settings.intent.getDataString());

        // The permission is granted before the result comes back, so on return the screen moves on
        // to asking for storage.
        allowSoundSetting(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Grants the permission in the shadow and reports the result by hand, which completes the
        // request recorded above.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();

        // The first started service is SetRingtoneService; it carries the item, the folder name
        // and TYPE_RINGTONE.
        Intent intent = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(REMOTE, ((AudioItem) intent.getParcelableExtra(
                "com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("Audio579576/playlist_1018904_612866_579576",
                intent.getStringExtra("com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                intent.getIntExtra("com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtonesOffPhones() {
        // Both permissions are granted, so only the kind of item and the storage state decide the
        // outcome.
        allowSoundSetting(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Group 2, the notification sound, is refused for the live stream with a toast.
        contextMenu(1, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Group 3, the alarm sound, needs mounted storage; with storage removed, only a toast
        // appears and no service starts.
        contextMenu(0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());

        // A device without telephony offers no ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
    }

    // Runs the download the cache service asked FileDownloader for.
    private void runDownload(Intent request) {
        // Builds a new FileDownloader with the request, starts it, and keeps its controller in
        // helpers.
        helpers.add(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1));
    }

    @Test
    public void downloadThenDeleteTheRemoteFileThroughTheCacheService() throws Exception {
        open();
        // Group 12 queues the download; the first started intent is the request that runDownload
        // hands to FileDownloader.
        assertTrue(contextMenu(0, 12));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(REMOTE).status);
        runDownload(started.get(0));
        await(() -> cache.getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(cache.getLocalPath(REMOTE));
        assertTrue(file.length() > 0);

        // Group 19 deletes the copy: the file goes away, downloaded is cleared, and the item
        // returns to READY.
        contextMenu(0, 19);
        await(() -> cache.getItem(REMOTE).status == CacheItem.CacheStatus.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(REMOTE).downloaded);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenTheDownloadIsDone() throws Exception {
        open();
        // Group 11 downloads and then plays. The cached path gets its own 65000 ms media info
        // before the download finishes, so the player can prepare it.
        contextMenu(0, 11);
        DataSource cached = DataSource.toDataSource(cache.getLocalPath(REMOTE));
        ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(65000, 0));
        runDownload(started.get(0));
        await(() -> cache.getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADED);
        // After the download finishes, deliver() lets the pending play request reach the service.
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Lagu Pilihan", text(R.id.track_title));
        // The player has the cached copy, not the URL.
        assertEquals(cached, shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "mediaPlayer")).getDataSource());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void removingAQueuedDownloadCancelsItAndLiveStreamsAreNotDownloaded() throws Exception {
        open();
        // The live stream's row offers no download entry (groups 11, 12, 13 and 19); playback entries stay.
        Menu menu = contextMenu(1);
        // Collects every group id of 11 or more, each with a leading space; the stream row yields
        // only the playback groups.
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            groups += menu.getItem(i).getGroupId() >= 11 ? " " + menu.getItem(i).getGroupId() : "";
        }
        assertEquals(" 14 16 17 18", groups);

        // Group 12 and then group 13 on row 0; the second started intent is FileDownloader's
        // cancel action carrying the URL.
        contextMenu(0, 12);
        contextMenu(0, 13);
        Intent cancel = started.get(1);
        assertEquals("com.velnevio.musikindieindonesia.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra("com.velnevio.musikindieindonesia.extra.FROM_URI"));
        // Both requests reach FileDownloader while its worker is held, as behind a longer download.
        ServiceController<FileDownloader> held = Robolectric.buildService(FileDownloader.class).create();
        helpers.add(held);
        FileDownloader downloader = held.get();
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // With the worker's looper paused, both start commands queue before either runs. After
        // unPause, the cancel is handled while the download is still queued, and the item ends
        // CANCELLED.
        shadowOf(worker).pause();
        downloader.onStartCommand(started.get(0), 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(worker).unPause();
        await(() -> cache.getItem(REMOTE).status == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void playPauseRestartAndStopFromTheContextMenu() {
        open();
        // Group 14 plays row 0; five seconds on the main looper bring the position to 5000 ms or
        // more.
        contextMenu(0, 14);
        assertTrue(audio.isPlaying());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(audio.getCurrentPosition() >= 5000);

        // Pause and stop act on the current row only.
        contextMenu(1, 16);
        assertTrue(audio.isPlaying());
        // Group 18 restarts the current track, bringing the position back under one second; group
        // 16 then pauses it and group 17 stops it.
        contextMenu(0, 18);
        idle();
        assertTrue(audio.getCurrentPosition() < 1000);
        contextMenu(0, 16);
        assertTrue(audio.isPaused());
        contextMenu(0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysAndReturningKeepsTheServicePlaylistAndPosition() {
        // AutoPlayTrack set to 0 starts row 0 as soon as the screen opens.
        open(launcher().putExtra("AutoPlayTrack", 0));
        assertTrue(audio.isPlaying());
        Playlist playlist = audio.getPlaylist();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // After the activity is gone, the service keeps the same Playlist object and keeps
        // playing; the reopened screen shows its title, its position of 0:05 and the pause button.
        controller.pause().stop().destroy();
        open();
        assertSame(playlist, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertTrue(audio.getCurrentPosition() >= 5000);
        assertEquals("Lagu Pilihan", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }
}
