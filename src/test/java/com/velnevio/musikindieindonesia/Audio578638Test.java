/*
 * Drives the Audio578638 screen through Robolectric and checks what each user action leaves
 * behind: its views, the bound audio service, the stored preferences, toasts, dialogs and started
 * service intents. Each test calls open() first. setUp fixes every media length at 65000 ms, maps
 * asset descriptors to one "asset" data source, and clears the manager's static playlist so no
 * test sees another's. The private helpers read rows, items, menus and started intents back from
 * the screen. Most actions are followed by deliver() or advance() before the checks run.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the bundled-files screen Audio578638, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio578638Test extends ScreenHost<Audio578638> {
    /**
     * Row titles in list order; tests index this array by row position, so its order must match
     * the screen's list.
     */
    private static final String[] TITLES = {"Pagi di Bandung", "Senja Jakarta", "Malam Yogyakarta"};
    /**
     * Expected AUDIO_FOLDER extra of every ringtone intent started for this screen.
     */
    private static final String FOLDER = "Audio578638/playlist_1018904_612866_578638";
    /**
     * Prefix of the ringtone service's extra keys; a full key is this prefix plus a name such as
     * "AUDIO_ITEM", so the trailing dot is part of it.
     */
    private static final String RINGTONE = "com.velnevio.musikindieindonesia.SetRingtoneService.";

    public Audio578638Test() {
        super(Audio578638.class, "Audio578638_cache.dat");
    }

    @Before
    public void setUp() {
        // The host's part: every bundled file plays for 65 s; asset fds read the tags given below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Every asset descriptor, whatever its offset, becomes the single data source "asset", so
        // metadata a test registers under that source applies to every bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The manager's playlist is static: start without other tests' one.
        Audio578638_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The row's item, as the screen's list holds it.
    private AudioItem item(int position) {
        // Reaches the item through the RecyclerView's adapter rather than the row's views, so a
        // test can change fields such as album, uri or type that later menu actions read.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private boolean marked(int position) {
        // A row counts as marked only when its background is a plain ColorDrawable of
        // playlist_row_current; any other drawable, or a null background, reads as unmarked.
        android.graphics.drawable.Drawable background = row(position).getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == app.getResources().getColor(R.color.playlist_row_current);
    }

    private void menu(int id) {
        // The click goes through the activity shadow so it reaches the screen's options-item
        // handling; deliver() then runs pending work before the caller's checks.
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private void choose(int position, String label) {
        // Matches the entry by its visible title, so a renamed label fails with "no entry" instead
        // of picking another entry. The handler must also return true for the choice to count.
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                deliver();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private List<Intent> startedOf(Class<?> service) {
        List<Intent> intents = new ArrayList<>();
        // started holds every service intent the screen sent. Filtering by component class name
        // keeps their order, so get(0) is the first start of that service.
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private void playRow(int position) {
        tapRow(position);
        // Fails right away when the tap did not leave the service playing.
        assertTrue(audio.isPlaying());
    }

    private String prefs(String key) {
        // Reads the preference file the screen keeps its modes in; the result is null when the key
        // was never written.
        return app.getSharedPreferences("com.velnevio.musikindieindonesia.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private int iconOf(int id) {
        // Compares the resource id the drawable was made from, not its pixels, so the check is
        // about which icon resource the screen set.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleRowsIdleControlsAndStoredModes() {
        // Stored before open(), so the screen finds ONE_TRACK already saved when it starts.
        app.getSharedPreferences("com.velnevio.musikindieindonesia.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").commit();
        open();
        assertEquals("Indie Sampler", screen.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        // Row 1's description comes from the bundled playlist data.
        assertEquals("A short C note", ((TextView) row(1).findViewById(R.id.description_text)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The seek bar stays disabled until a track plays.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_shuffle_black_24dp, iconOf(R.id.indicator_shuffle));
        // The service was empty, so it now holds the screen's playlist with the stored mode.
        assertEquals(3, audio.getPlaylist().size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleTimeAndMark() {
        open();
        playRow(1);
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        assertEquals(TITLES[1], text(R.id.track_title));
        // The provider's 65000 ms is 65 s, which is 1 min 5 s and so shows as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        advance(3000);
        // Only a lower bound is checked here; the label on the next line must match whatever
        // progress the bar reached, formatted by TimeFormat.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        assertTrue(marked(1));
        assertFalse(marked(0));
    }

    @Test
    public void controlsPausePlayNextPreviousSeekAndStop() {
        open();
        playRow(0);
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[0], audio.getCurrentItem().title);
        // Next then Prev goes from row 0 to row 1 and back, with playback running throughout.
        tap(R.id.next);
        assertEquals(TITLES[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertTrue(audio.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 30000 ms then shows as
        // 0:30, and the service position is at least that.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        deliver();
        assertTrue(audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        // Stop is an options-menu item, not a button. It resets the time to 0:00 and leaves the
        // title empty rather than "No track".
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextWithoutPlaybackOnlyMovesTheMark() {
        open();
        // Clearing the service's playlist leaves nothing playing, so Next moves only the row mark,
        // from row 0 to row 1.
        audio.setPlaylist(null);
        tap(R.id.next);
        assertTrue(marked(1));
        assertFalse(audio.isPlaying());
        assertFalse(marked(0));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() {
        open();
        // The first tap turns shuffle on, and the mode is kept in the PLAYLIST_MODE preference.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Three repeat taps step ONE_TRACK, ALL_TRACKS, OFF in turn, each with its own toast. The
        // two arrays are indexed together.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }

        // Choosing modes from the menu changes them without a toast, so the toast count must not
        // grow.
        int toastCount = ShadowToast.shownToastCount();
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(toastCount, ShadowToast.shownToastCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // After leaving and reopening, both modes come back: their menu items are checked and the
        // repeat icon is the all-tracks one.
        leave();
        open();
        // A fresh MenuBuilder is filled and prepared by hand so its checked states come from
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() {
        open();
        menu(R.id.share);
        // With nothing playing, the share text names row 0's title.
        assertEquals("Listening to " + TITLES[0], sharedText());
        playRow(1);
        menu(R.id.share);
        assertEquals("Listening to " + TITLES[1], sharedText());
        AudioItem third = item(2);
        // When album and artist are set, they are added in parentheses, album first. Setting them
        // on the list item shows that the row share reads that item.
        third.album = "Kota";
        third.artist = "Band";
        choose(2, "Share");
        assertEquals("Listening to " + TITLES[2] + " (Kota, Band)", sharedText());
    }

    @Test
    public void trackInfoShowsABundledFilesTagsAndComesBackAfterRecreation() {
        // Registered under the single "asset" source from setUp, so these tags belong to every
        // bundled file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band Bandung");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        choose(0, "Track info");
        Dialog dialog = awaitTrackInfo();
        assertEquals(TITLES[0], dialogText(dialog, R.id.title_text));
        assertEquals("Band Bandung", dialogText(dialog, R.id.artist_text));
        assertEquals("2019", dialogText(dialog, R.id.year_text));
        // With no album tag, the album line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short A note", dialogText(dialog, R.id.description_text));

        // Recreation builds a new activity, so screen must be read again from the controller.
        controller.recreate();
        screen = controller.get();
        deliver();
        // The flag survives recreation; the dialog itself is shown again by the next step.
        assertTrue(screen.showingTrackInfo);
        // Android's restoreManagedDialogs shows the saved dialog again; Robolectric's ShadowActivity
        // keeps no managed dialogs across recreation, so the test takes that step.
        screen.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TITLES[0], dialogText(dialog, R.id.title_text));
        assertEquals("Band Bandung", dialogText(dialog, R.id.artist_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        // Closing with the positive button clears the flag.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAnUnreadableFileShowsTheItemAlone() {
        open();
        // A uri that is not an asset yields no metadata. The dialog then falls back to the item's
        // own title and description and hides the artist line.
        item(1).uri = "missing.wav";
        choose(1, "Track info");
        Dialog dialog = awaitTrackInfo();
        assertEquals(TITLES[1], dialogText(dialog, R.id.title_text));
        assertEquals("A short C note", dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    private Dialog awaitTrackInfo() {
        // The dialog is taken only once the screen has set showingTrackInfo, so the latest dialog
        // is the track info one.
        await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenStartsTheService() {
        // Storage is mounted, so only the two permissions stand in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the first request asks the user; the positive button
        // then opens the system's manage-write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is returned, so the screen moves on to the storage
        // permission request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant itself, using the request code the screen asked with.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        // The first ringtone start carries the item, the bundled folder and the ringtone type.
        Intent intent = startedOf(SetRingtoneService.class).get(0);
        assertEquals(TITLES[0], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(FOLDER, intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        // Once allowed, a sound goes straight to the service.
        choose(2, "Set as alarm sound");
        // Second start: this time there was no dialog and no permission request.
        intent = startedOf(SetRingtoneService.class).get(1);
        assertEquals(TITLES[2], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void ringtoneRefusedForAStreamOrWithoutStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the request is refused with a toast even though the permission is
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        choose(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A stream item is refused even with storage mounted.
        item(0).type = AudioItem.Type.STREAM;
        choose(0, "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(startedOf(SetRingtoneService.class).isEmpty());
        // A refused storage permission drops the request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, "Set as notification sound");
        // The denied result is delivered explicitly, and no service start follows it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        deliver();
        assertTrue(startedOf(SetRingtoneService.class).isEmpty());
    }

    @Test
    public void contextMenuPlaybackAndCacheEntries() {
        open();
        Menu menu = contextMenu(0);
        // Bundled files are not cacheable: their rows offer the playback entries and no download entry.
        String labels = "";
        // Joins the titles with "|" so the last four entries can be checked in order.
        for (int i = 0; i < menu.size(); i++) {
            labels += "|" + menu.getItem(i).getTitle();
        }
        assertTrue(labels, labels.endsWith("|Play|Pause|Stop|Restart"));
        assertFalse(labels, labels.toLowerCase().contains("download"));

        choose(1, "Play");
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        // Pause and Stop on a row that is not the current track leave playback running; only the
        // playing row's entries act.
        choose(0, "Pause");
        assertTrue(audio.isPlaying());
        choose(1, "Pause");
        assertTrue(audio.isPaused());
        choose(1, "Play");
        // After 5000 ms of play, Restart must bring the position back under 1000 ms.
        advance(5000);
        choose(1, "Restart");
        assertTrue(audio.getCurrentPosition() < 1000);
        choose(0, "Stop");
        assertTrue(audio.isPlaying());
        choose(1, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheIsBoundAndSyncedWithThePlayingRow() {
        open();
        playRow(2);
        String uri = audio.getCurrentItem().uri;
        // Stopping and restarting the activity must bind the cache again; the test waits until the
        // cache marks the playing uri as PLAYING.
        controller.pause().stop();
        deliver();
        controller.restart().start().resume();
        await(() -> cache.getItem(uri).status == CacheItem.CacheStatus.PLAYING);
    }

    @Test
    public void autoPlaysTheLaunchTrackAndKeepsPlaybackAcrossAReturn() {
        // AutoPlayTrack 2 starts the third row as soon as the screen launches.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[2], text(R.id.track_title));
        advance(4000);
        Playlist playing = audio.getPlaylist();
        // Leaving does not stop playback. After reopening, the same Playlist object, a position of
        // at least 4000 ms, the title, the pause button and the row mark are all restored.
        leave();
        open();
        assertTrue(audio.isPlaying());
        assertEquals(playing, audio.getPlaylist());
        assertTrue(audio.getCurrentPosition() >= 4000);
        assertEquals(TITLES[2], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(marked(2));
    }
}

