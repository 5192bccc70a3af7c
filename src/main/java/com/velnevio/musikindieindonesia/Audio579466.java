/*
 * Drives one podcast playlist screen. It builds or loads the playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, seek and mode changes to AudioService
 * through intents and direct calls. The playlist manager service returns loaded or expanded
 * playlists through a broadcast and a static hand-off. AudioService reports state, text and
 * position by broadcast, and CacheSyncTask reconciles download records once the cache service
 * connects. When the two playlists match, the activity and the service share one Playlist
 * instance, so index moves and mode changes reach both. Track info and ringtone actions are
 * multi-step flows whose pending state lives in fields.
 */
package com.velnevio.musikindieindonesia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen for the podcast section: its playlist is a podcast feed, which
 * Audio579466_PlaylistManager loads, expands and saves. It binds AudioService in onStart and
 * unbinds it in onStop. While started, it listens for local broadcasts from the service, from
 * SetRingtoneService and from the playlist manager. A context menu offers actions on single tracks.
 */
public class Audio579466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	
	/**
	 * Set in onCreate and used by onStart and onStop, so it must exist before the first onStart
	 * registers the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Each receiver is non-null only between onStart and onStop. The null check in onStart keeps
     * each one registered once.
     */
    private Audio579466.AudioServiceReceiver audioServiceReceiver;
    private Audio579466.SetRingtoneReceiver setRingtoneReceiver;
    private Audio579466.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private Audio579466.CacheSyncTask cacheTask;
    private TextView titleText;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with no_track before a title is replaced or blanked.
     */
    private String statusText;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the controls layout there.
     */
    private int toolbarColor;
    
    /**
     * Keys in the getPrefs file. They hold enum names, which getShuffleMode and getRepeatMode read
     * back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
     * and onDestroy sets this to null, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Non-null once the cache connection is made. While it is null, the download and delete
     * actions fall back to intents, and isCachedFilePresent answers false.
     */
    private AudioCacheService audioCacheService;

    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";

    /**
     * Managed dialog ids, package-private so the track info helper classes can remove and show
     * them.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Codes 1 to 3 serve as permission request codes and also select the ringtone type. Code 50
     * marks the result of the write settings screen in onActivityResult.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;
    private final static int REQUEST_CODE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sharedFlag = true;
    /**
     * One checker serves every instance; it keeps no state of its own.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Scroll offset of the description in the track info dialog. It is restored through the
     * instance state and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Resolved once in onCreate and then used by both share fallbacks.
     */
    int appNameId = -1;

    /**
     * Text of the track info dialog. These fields are package-private because the helper classes
     * write them. onPrepareDialog reads them, and they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info fetch is requested or running. If it is non-null when
     * DIALOG_GETTING_TRACK_INFO is prepared, a fetch starts for it. Null means no fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept only so the progress dialog's cancel listener or onDestroy can
     * cancel it.
     */
    InfoTask pendingTask;
    /**
     * Stored in the instance state and compared by hasNewHtml against a stream's uri.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service rather than straight from the
     * resource arrays. It decides saving in onStop, reloading in onRestart and the refresh menu
     * entry.
     */
    private boolean playlistExpandable;
    
    private boolean autoPlayPending;
    
    /**
     * Index of the track AudioService should start, sent with every play request from this screen.
     */
    private static final String EXTRA_TRACK_INDEX = "com.velnevio.musikindieindonesia.extra.TRACK_INDEX";

    private static final String EXTRA_PLAYER_TYPE = "com.velnevio.musikindieindonesia.extra.PLAYER_TYPE";
    
    private boolean retainingConfig;
    
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState find its child views through it.
	 */
	private View trackInfoView;

    /**
     * Created in the constructor. It starts when the service is paused on this playlist and stops
     * in resetBlink.
     */
    private BlinkTimer blinkTimer;
	/**
	 * The refresh entry while the options menu holds it. It is null before the menu is built, or
	 * when the entry is removed because the playlist is not expandable.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Records that progress was asked for before the refresh entry existed. onCreateOptionsMenu
     * applies it, and hideRefreshProgress clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It follows playlistExpandable and survives
     * recreation through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment track info is shown until the dialog is closed or cancelled. It is
     * saved, so the dialog content is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected can replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's result.
     */
    private Playlist playlist;
	private AudioCacheObserver pendingCacheConnection;
    
    /**
     * 0xdf is 223 of 255, so both colors start as white at about 87% opacity until
     * applyToolbarColors replaces them.
     */
    private int defaultIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    
    /**
     * serviceBound is true only after onServiceConnected. bindPending is true from bindService
     * until onStop unbinds, which keeps onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    
    /**
     * Built in the constructor because they capture this activity.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    
    /**
     * These flags gate the context menu entries and their handlers together. Nothing in this class
     * sets them to false.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Looked up lazily and cached; onCreate attaches this activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * The time views are looked up on first use and cached, and onStop does not clear them.
     */
    private TextView totalTimeText;
    /**
     * -1 means no auto play track is waiting.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Looked up again on every refreshControls call and set to null in onStop, which ends
     * progressRunnable.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
	private Runnable progressRunnable;
    /**
     * The visibility the next blink tick will apply to the current time. Each tick inverts it.
     */
    private boolean timeVisible = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    
    /**
     * -1 means no ringtone request is waiting; pendingTrackIndex uses the same value.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    
    /**
     * Builds the share text for one item, always wrapped in the listening_to string. Example:
     * title "Song" with album "A", no artist and album artist "C" gives "Song (A, C)", and a
     * stream adds a space and its uri. Without a title the uri is used alone, with nothing
     * appended. A null item gives an empty name.
     */
    private String buildTrackDescription(AudioItem item) {
        String name = "";
        if (item != null) {
            String track = item.title;
            // The bracket part needs a non-empty title. A title of "Song" with no album, artist or
            // album artist gives just "Song".
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String albumArtist = item.albumArtist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                // Inside the brackets the parts keep the order album, artist, album artist, joined
                // by ", ".
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    name = track + " (";

                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasAlbumArtist) {
                            name += ", " + albumArtist;
                        }
                    }
                    else {
                        if (hasArtist) {
                            name += artist;
                            if (hasAlbumArtist) {
                                name += ", " + albumArtist;
                            }
                        }
                        else if (hasAlbumArtist) {
                            name += albumArtist;
                        }
                    }

                    name += ")";
                }
                else {
                    name = track;
                }

                // Streams add the uri after the title part. For title "Live" with only artist "B",
                // the name becomes "Live (B)", a space, and then the uri.
                if (item.isStream()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
            else {
                // With no title, the uri alone is used. If the uri is empty too, the name stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    private void requestRingtonePermission(int type, int position) {
        // The type and position are kept in fields across the explanation dialog and the system
        // permission prompt. They are reset to -1 on every outcome. The type also serves as the
        // permission request code, so onRequestPermissionsResult can map the answer back to a
        // ringtone type.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        // Without storage write access the answer arrives later, either through the explanation
        // dialog's listener or through onRequestPermissionsResult, with the type as the request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than the positive button drops the waiting request, and
                        // so does cancelling the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds the type at this point,
                                // because only the negative, default and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio579466.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Returns at once; the listener runs when the user answers.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // When permission is already granted, the sound is set at once. Any other type value
            // is ignored, and only the waiting fields are cleared.
            switch (type) {
                case REQUEST_CODE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The fields are cleared right after the immediate set, because no later callback
            // needs them on this path.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Starts a LOAD of the saved JSON file in the manager service. The outcome arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMSecs) {
        // An explicit intent to the manager class, so only that service receives the LOAD action.
        Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.LOAD", null, this, Audio579466_PlaylistManager.class);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", "Audio579466_playlist.json");
        // The caller chooses the age limit. onCreate passes 0 while track info is shown or being
        // restored, and 86,400,000 otherwise. onRestart always passes 86,400,000.
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        startService(intent);
    }

    /**
     * The pending fetch is cleared first, so a later dialog cancel does not try to cancel a
     * finished task. The rest is posted to handler, which was created with the activity, so the
     * dialogs are touched only from that thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Runs later on the handler's thread, so the fields below change only after this
            // method has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // ShoutcastInfo.empty() is compared by identity. Both it and null mean there
                    // is no stream data, which leaves only the item title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title goes under the item title after one blank line.
                        if (info.getSongTitle().length() > 0) {
                            // For item title "Radio" and song "Tune", the title reads "Radio",
                            // then a blank line, then "Tune".
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        // A non-zero streamStatus reads as online. The lines are status, current
                        // and unique listeners, peak, maximum and bitrate, joined by the platform
                        // line separator.
                        shoutcastInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Stream info has no artist, album or year, so those fields are cleared and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";

                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }

    }

    // Static helpers called by the top-level track-info classes Audio579466StreamInfoListener,
    // Audio579466MetadataCallback, Audio579466NoMetadataFallback and Audio579466TrackInfoFailure.
    static void showTrackInfo(Audio579466 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Called before a result opens the dialog, so the progress dialog's cancel listener no longer
     * finds a task to cancel.
     */
    static void clearPendingState(Audio579466 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * Makes the next track info dialog start at the top of its description.
     */
    static void resetTrackInfoScroll(Audio579466 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void updateTrackInfoLayout(Audio579466 activity) {
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The view is looked up on every call. If the layout lacks it, the method has no effect.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL uses inactiveIconColor, which applyToolbarColors derives with
            // getInactiveColor, so shuffle off looks dimmed. SHUFFLE uses the full default color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the drawable already set and only changes its tint.
                    color = defaultIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // SRC_IN tints the icon's opaque pixels with the chosen color and keeps its shape.
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // As with the shuffle indicator, the view is looked up each time, and a missing one is
        // ignored.
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF is drawn dimmed with inactiveIconColor. ONE_TRACK switches to the repeat-one icon.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's fields, so they always match
     * what getShuffleMode and getRepeatMode return.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which value. A back press
        // or outside touch goes to the cancel listener instead.
        dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // If playing is true but the service holds another playlist, play stays visible, so this
        // screen never shows pause for a different list.
        boolean playingThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or for an empty name. Otherwise true only if the
     * cached file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        // getFilePath maps the cache entry's file name to a path. Only the file's existence is
        // checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null lastBadHtml never matches.
     */
    private boolean hasNewHtml(String uri) {
        // For example, with lastBadHtml equal to uri A, uri B counts as new and uri A does not.
        boolean isNewHtml = uri != null && !uri.equals(lastBadHtml);
        return isNewHtml;
    }

    /**
     * Reached only when canWriteSettings fails. The positive button opens the system settings
     * screen, and onActivityResult with REQUEST_WRITE_SETTINGS resumes the chain.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // The type and row are kept for onActivityResult, which continues the chain after the
        // system screen closes.
        permissionRequestCode = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show manage settings preferences
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the system screen show this app's own setting.
                            intent.setData(Uri.parse("package:com.velnevio.musikindieindonesia"));
                            // The system screen is opened for a result. When it returns,
                            // onActivityResult checks canWriteSettings again instead of reading
                            // the result code.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Carries the current track over when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist is given. If the service
        // holds no playlist, the new one is handed over as is, with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            // This is the playlist the service is currently working on, and the new playlist takes
            // its index and state from it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetFlags();
                // If the service still holds the very object the activity showed, the index search
                // is skipped and only the state is copied. If it holds a different playlist that
                // does not match the new one, the method returns early and the service keeps its
                // own playlist.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the track
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new playlist, first as an item and then by its uri.
                    int restoredIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but that item is no longer the
                    // service's current item. The lookups below run, and if the current item sits
                    // at index 5 of the new playlist, 5 becomes the index.
                    if (restoredIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(restoredIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            restoredIndex = newPlaylist.indexOf(currentItem);
                            if (restoredIndex == -1) {
                                restoredIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            restoredIndex = -1;
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(restoredIndex)) {
                        newPlaylist.setCurrentIndex(restoredIndex);
                    }
                }
                // The state is copied on every path that reaches this line, including the
                // same-object path.
                newPlaylist.state = audioService.getState();
            }
            // When the service is bound and newPlaylist is non-null, the service always ends up
            // with the new playlist, except after the early return above.
            audioService.setPlaylist(newPlaylist);
            // Every place in this class that hands the service a playlist also clears
            // resumePosition.
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated messages replace its text instead of queueing
            // behind each other. Null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // Cached after the first successful lookup; onStop does not clear it.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * -1 means no text color was given. The color then comes from the toolbar theme, and
     * defaultIconColor keeps its value when no theme is set. Because -1 is 0xffffffff, an opaque
     * white text color is handled the same way. inactiveIconColor is the theme's inactive variant of
     * the default color and is used for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int defaultTextColor) {

        int iconColor = defaultTextColor;
        if (defaultTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                defaultIconColor = iconColor;
            }
        }
        else {
            defaultIconColor = iconColor;
        }

        inactiveIconColor = defaultIconColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // getInactiveColor derives the dimmed shade from the toolbar theme and the default
            // color. Without a toolbar theme, inactive and default are the same.
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), defaultIconColor);
        }
        // Play, pause, previous, next, the title and both times take the full color. The shuffle
        // and repeat indicators below take the inactive one.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultIconColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // The indicators are dimmed here whatever their mode. updateModeIndicators later
            // recolours them to match the stored modes.
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }


    /**
     * Needs mounted external storage and a valid row. Live streams cannot be used. A ringtone also
     * needs telephony, while notification and alarm sounds do not. Each failure shows a toast and
     * starts nothing.
     */
    private void setAsRingtone(int position, int which) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount also fails.
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
        if (hasExternalStorage) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are rejected for every sound type, and the toast names the type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // For a ringtone on a device without telephony, the service is not started
                        // and unable_to_set_ringtone_on_wifi is shown instead.
                        if (hasTelephony() || which != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work. It receives the item, the playlist
                            // folder and the RingtoneManager type, and reports back by local
                            // broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_ITEM", item);
                            // playlist.folder is passed as it is. For this screen's built-in
                            // playlist it is the asset folder set in onCreate or expandPlaylist.
                            intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than
            // ringtone, notification or alarm.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String currentTime) {
        // Shares the cached view with the blink tick, which changes its visibility.
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Runs before onCreate, so the connections, the blink timer and the progress runnable exist
     * before anything can bind or post them.
     */
    public Audio579466() {
        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Binding is asynchronous, so anything that needs the service waits for this
                // callback, including an auto play request from onCreate.
                audioService = (AudioService) ((ServiceBinder) binder).reference.get();
                serviceBound = true;
                // The controls are refreshed with the service's state before the playlist is
                // reconciled below.
                refreshControls();
                // A paused service that plays this playlist makes the current time blink.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with an empty playlist gets this activity's playlist. A matching
                    // playlist in the service is adopted instead, so the activity, the adapter and
                    // the service share one instance and the list shows the service's current
                    // index.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResume(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResume(false);
                        // recyclerView is set in onCreate, before onStart or playTrackAt can bind,
                        // so it is not null here.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the launching intent wins over a plain auto play request,
                    // which starts at track 0. Both requests are consumed once handled.
                    if (autoPlayTrack >= 0) {
                        // The service is already connected here, so playTrackAt sends the play
                        // request directly and refreshes the controls.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // The indicators are refreshed last, after any playlist swap above.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The audioService reference is kept; only the bound flag is cleared.
                serviceBound = false;
            }
        };
            
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The reference is set before the cache calls below and before the sync task reads
                // it.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
                cacheBound = true;
                
                // The cache is switched to audio_cache.dat before this screen's own file is
                // merged. The sync task starts only after both calls have returned.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Audio579466_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio579466.this;
                // The task reads the playlist, the cache service and the audio service through its
                // activity field on a background thread.
                cacheTask.execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingCacheConnection = null;
            }
        };

        // Each tick flips the current time between visible and invisible, which is how a paused
        // track is shown. resetBlink stops the timer and leaves the time visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The tick does nothing until the current time view has been looked up and cached.
                if (currentTimeText != null) {
                    int visibility = View.INVISIBLE;
                    if (timeVisible) {
                        visibility = View.VISIBLE;
                    }
                    currentTimeText.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });

        // While playing, this reposts itself on the seek bar every 1000 ms. It stops once the
        // service stops playing, or once onStop nulls seekBar. A position of -1 shows as 0:00.
        progressRunnable = new Runnable() {

            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    // The position is read on every tick, so the bar follows the service even when
                    // no POSITION_CHANGED broadcast arrives.
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        String time = TimeFormat.format(value);
                        setCurrentTime(time);
                    }
                    else {
                        // ProgressBar keeps progress within its range, so -1 shows as an empty
                        // bar.
                        seekBar.setProgress(value);
                        setCurrentTime("0:00");                            
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };

    }
    
    private void resetBlink() {
        // Nothing happens until the current time view has been looked up.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        // A click plays the row and binds the service first if needed.
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is set even when the service is not bound. In that case no play request
     * is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index moves first, so the adapter and a later service connection see the clicked
            // row as current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The row is taken from the adapter. If the adapter returns no item, nothing is played,
        // but the playlist index has still moved.
        AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play request, so the index
                // in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResume(false);
                
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                // startService is used as well as binding, so the service stays started when the
                // activity unbinds in onStop.
                startService(intent);

                // Look up the title view again on the next refresh.
                titleText = null;

                // If the service is not bound yet, binding reuses the play intent, and the
                // controls are refreshed later from onServiceConnected. bindPending keeps onStart
                // from binding a second time.
                if (!serviceBound) {
                    bindPending = true;
                    // The play intent also serves as the bind intent.
                    bindService(intent,  playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the list position, and its group id selects the action;
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            // The group id chooses the action in onContextItemSelected: 1 ringtone, 2
            // notification, 3 alarm, 4 share, 6 track info, 11 to 13 and 19 downloads, and 14 to
            // 18 playback.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A row with no item shows the generic header and still offers the sound, share
                // and playback entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with telephony. Notification and alarm
            // sounds have no such limit.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries only where the download handlers act: remote files, not live streams.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_remove_from_queue);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // The playback entries are added for every valid row, whatever its type.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        String id = "Audio";
        return id.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getRingtoneTypeName(int which) {
        // Maps a RingtoneManager type to the string used in the storage and live stream toasts.
        int typeNameId;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(typeNameId);
    }


    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved title and the no_track
        // checks stay current.
        statusText = text;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // ParentChecker ignores the design argument, so the answer depends only on
        // activity_000_classes.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; canWriteSettings is checked again instead. If it now passes
        // and a request is waiting, the storage permission step follows. Otherwise the waiting
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Retry permission request
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // The chain continues with the storage step, which may ask for another
                    // permission or set the sound at once.
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The buttons reach here through the listeners set in onCreate. A null view is ignored.
        if (view == null) {
            return;
        }

        String action;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Unlike playTrackAt, play does not bind the service. Without a bound service the
                // tap does nothing.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                action = audioService.getPlayAction();
                Intent intent = new Intent(action,
                    null,
                    this, audioService.getClass());
                // Play starts from the playlist's current index, or from 0 without a playlist. The
                // service always receives this activity's playlist first.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is what every request from this screen sends.
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop need only a bound service. The service receives them whichever
                // playlist it plays.
                action = audioService.getPauseAction();
                Intent intent = new Intent(action,
                    null,
                    Audio579466.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                action = audioService.getStopAction();
                Intent intent = new Intent(action,
                    null,
                    Audio579466.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the activity's playlist index moves and the list is redrawn, with no playback
            // started.
            if (isPlayingCurrentPlaylist()) {
                // isPlayingCurrentPlaylist returns true only with a non-null audioService, so it
                // is safe to call here.
                action = audioService.getPreviousAction();
                Intent intent = new Intent(action,
                    null,
                    Audio579466.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                action = audioService.getNextAction();
                Intent intent = new Intent(action,
                    null,
                    Audio579466.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set when the menu was built. An id of -1 is left to the
        // superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 go through the permission chain before setAsRingtone runs. First comes the
        // system write settings permission, then external storage write access.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Example: a ringtone request on a device that already grants write settings
                    // goes straight to requestRingtonePermission with code 1. Otherwise the
                    // settings screen comes first, and onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // intent stays null when the playlist or the item is missing, so only the
                    // error toast is shown.
                    Intent intent = null;
                    if (playlist != null) {
                        // The stored position is passed to getItem as it is.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String trackDescription = buildTrackDescription(selectedItem);

                            if (trackDescription.length() == 0) {
                                // The fallback shares the app's name, resolved through appNameId,
                                // inside the listening_to string.
                                trackDescription = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Downloading with auto play is offered only for cacheable items that are not
                    // live streams.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent here takes a fresh request code from IdGenerator.
                        // With flags 0, a PendingIntent that matched an earlier one would come
                        // back carrying the earlier extras, and a fresh code prevents that match.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String autoplayTitle = selectedItem.title;

                        // The play intent carries the track index, the playlist id, the manager
                        // prefix and, when present, the title. It also carries a PendingIntent
                        // that reloads the saved playlist file.
                        Intent autoplayIntent = new Intent("com.velnevio.musikindieindonesia.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio579466_PlaylistManager.getPrefix());

                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.velnevio.musikindieindonesia.extra.TITLE", autoplayTitle);
                        }

                        Intent loadIntent = Audio579466_PlaylistManager.createLoadIntent(this, "Audio579466_playlist.json");
                        // The load intent takes its own fresh request code, for the same reason as
                        // the play intent.
                        autoplayIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null PendingIntent skips the download and shows
                        // error_unable_to_start_audio_service.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // If the cache service is bound, the download is queued directly.
                            // Otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same uri and auto play intent.
                            if (audioCacheService != null) {
                                // The auto play PendingIntent is handed over with the queued uri.
                                audioCacheService.queueDownload(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.velnevio.musikindieindonesia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY", true);
                                intent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download carries no auto play intent, whether it is started
                            // directly or through the DOWNLOAD intent.
                            audioCacheService.startDownload(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velnevio.musikindieindonesia.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Removing from the queue needs the bound cache service. Without it, the
                        // selection is consumed with no effect.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service plays. For any other row the selection is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Restarting the current track also seeks the player to 0. Other rows only get
                    // their stored progress reset, which needs the cache service. The list is
                    // redrawn only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Progress is stored under the playlist's key for that row.
                            audioCacheService.setProgress(playlist.getKey(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getKey(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velnevio.musikindieindonesia.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, even when its checks failed
        // and nothing was done.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        // super.onCreate runs the setContentView hook, so audio_main is in place before the
        // findViewById calls below.
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio579466_activity_title);
	
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout replaces the stub. If inflation yields nothing, the stub is
            // hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // All controls share this activity's onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once and reused by both share fallbacks.
        if (appNameId == -1) {
            appNameId = ResourceNames.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the track info dialog was showing or a track info
            // fetch was pending. It chooses the playlist age limit below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // pendingItem is present only if onSaveInstanceState found a fetch in progress. It
            // lets DIALOG_GETTING_TRACK_INFO start the fetch again.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 when the dialog was not showing at save time, because the key is then
            // absent.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
        
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // The restored title is shown before the service connects. refreshControls may
                // replace it later.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            // Restored here, but recomputed below when the manager is idle.
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. onServiceConnected or refreshPlaylistAdapter plays
            // the track later and resets the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play from track 0 starts off, so only the intent's AutoPlayTrack can ask for
        // playback.
        autoPlayPending = false;
        // Loading starts only when the manager is idle, so a running load or expand is not started
        // twice.
        if (!Audio579466_PlaylistManager.isLoading(this)) {
            // An expandable playlist is handled by the manager service and arrives by broadcast.
            // Otherwise it is built here directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio579466_track_types, R.array.Audio579466_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours). While the track
                // info dialog is shown or being restored, it is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                Playlist.Expander expander = new Playlist.Expander(this);
                // Asset folder of the built-in tracks. Track info for asset items is read relative
                // to it in onPrepareDialog.
                expander.folder = "Audio579466/playlist_1018904_612866_579466";
                expander = expander.fromResources(this, R.array.Audio579466_track_files, R.array.Audio579466_track_titles, R.array.Audio579466_track_descriptions, R.array.Audio579466_track_types);
                // The new playlist takes the stored modes, so it starts in the state the
                // indicators show.
                expander.scannerMode = Playlist.ScannerMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                // The adapter is built at once. The service is not bound this early, so
                // refreshPlaylistAdapter leaves any AutoPlayTrack request to onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed. After recreation, the values restored
            // from the bundle are kept while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio579466_track_types, R.array.Audio579466_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, the progress request is held until
            // onCreateOptionsMenu runs.
            if (Audio579466_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Ads are loaded here and again in onDelayedAdLoad.
        AdHelper.loadAd(this, adLayout);

        // The rotation is read once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // rotation stays -1 when no default display is available.
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // A managed dialog is built once and reused by showDialog until removeDialog. The view
        // inflated here is refilled by onPrepareDialog on every show.
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
            
            dialog = trackInfoDialogBuilder
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the track info dialog either way clears showingTrackInfo, so the
                        // dialog is not rebuilt after recreation.
                        showingTrackInfo = false;
                    }
                    
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                    
                })
                .create();
            
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate spinner, because the fetch reports no progress.
            ProgressDialog pendingDialog = new ProgressDialog(this);
            dialog = pendingDialog;
            pendingDialog.setMessage(getString(R.string.getting_track_info));
            pendingDialog.setIndeterminate(true);
            pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        // The task is cancelled with the interrupt flag set, and the fields are
                        // cleared so no later step sees it.
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;

                        // Removing the dialog makes the next showDialog build a new one. With no
                        // task, a cancel only closes the dialog and leaves pendingItem set.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
            });
            break;

        default:
            // Other ids go to the superclass, which returns null for ids it does not know.
            dialog = super.onCreateDialog(id);
            break;

        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource is inflated again on every call, so items removed below come back on
        // the next build and are removed again.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A progress request made before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The false flag leaves the menu as it was built here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad layout is loaded a second time once the base class posts this callback after
        // start-up.
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // A running fetch is cancelled and dropped together with its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // pendingItem is cleared even when no task runs, so nothing restarts a fetch after this
        // point.
        pendingItem = null;

        // The service reference is dropped here; the binding itself is released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            // Repeat items do nothing without a playlist and are left to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            // The shuffle items report not handled after applying the mode, so the superclass also
            // receives them.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.goto_current_track:
            // Always the same toast; nothing scrolls to the current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position and state are saved before the playlist is rebuilt.
            savePlaybackState();
            // The refresh rebuilds the playlist through the manager service and shows progress
            // until the manager answers.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
        {
            // shareText starts empty, so the fallback below can tell that nothing was found.
            String shareText = "";
            // Prefers the service's now playing text, skipping the no_track placeholder, and adds
            // the uri for streams. Without a prepared service, the playlist's current item is
            // described. Empty text falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                // The service's now playing text is used only when it is non-empty and not the
                // no_track placeholder.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                // A null current item counts as not streaming, so no uri is added.
                boolean isStreaming = currentItem == null ? false : currentItem.isStream();
                if (isStreaming) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else {
                // An index of -1 means there is no current track, and the share text then falls
                // back to the app name.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackDescription(currentItem);
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
				
        }
            break;

        case R.id.stop:
            if (audioService != null) {
                // The menu's stop sends the same request as the stop button.
                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    Audio579466.this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = false;
            break;
        }


        // Unhandled items, including both shuffle entries, go on to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        // super.onPause runs first, and then the scroll state is written.
        super.onPause();
                
        // Scroll position and track are saved on every pause.
        savePlaybackState();
        retainingConfig = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        // Fills the dialog from the trackInfo fields, which survive recreation through the
        // instance state. Each optional section (artist, album, year, stream info, description) is
        // shown only when its text is non-empty.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title shows track_has_no_title instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // The artist row's heading, separator line and text are shown or hidden together.
                // The album, year, stream and description rows below follow the same pattern.
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                // The description test is written the other way round, with the hidden branch
                // first, but it applies the same non-empty rule.
                if (description == null || description.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Before that, ScrollView would clamp the offset to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // pendingItem is the only input here. A cancelled or finished fetch leaves it null.
            final AudioItem finalItem = pendingItem;
            if (finalItem != null) {

                // For live streams the fetch is skipped when the uri equals lastBadHtml, and the
                // dialog opens with empty stream info.
                if (finalItem.type.isLiveStream()) {
                    // A live stream whose uri failed before skips the fetch and opens the dialog
                    // at once with empty stream info.
                    boolean isNewHtml = hasNewHtml(finalItem.uri);
                    if (isNewHtml) {
                        pendingItem = finalItem;
                        StreamInfoTask.Listener infoListener = new Audio579466StreamInfoListener(this, finalItem);
                        // pendingTask is kept so that the progress dialog's cancel listener and
                        // onDestroy can cancel the fetch.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        pendingTask = streamInfoTask;
                        // The listener receives the result and passes it to showTrackInfo.
                        streamInfoTask.execute(finalItem.uri);
                    }
                    else {
                        // ShoutcastInfo.empty() makes showTrackInfo keep only the item title.
                        showTrackInfo(finalItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    
                    pendingItem = finalItem;

                    // The asset path and the remote path both report through the same metadata
                    // callback.
                    MetadataCallback listener = new Audio579466MetadataCallback(this, finalItem);
                    if (finalItem.isAsset()) {
                        ArtworkInfoTask artworkInfoTask = new ArtworkInfoTask(listener);
                        pendingTask = artworkInfoTask;

                        try {
                            String assetFile = finalItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // A playlist that is still loading has no folder yet, and the asset
                            // then fails to open.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // An empty folder string counts as no folder.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                // Example: folder "Audio579466/playlist_1018904_612866_579466" and
                                // uri "a.mp3" open
                                // "Audio579466/playlist_1018904_612866_579466/a.mp3".
                                assetFile = playlistFolder + "/" + assetFile;
                            }
                            // openFd works only for assets stored uncompressed; others throw
                            // IOException and take the fallback path below.
                            AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            artworkInfoTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            // Show the track info with whatever we have.
                            if (handler != null) {
                                handler.post(new Audio579466NoMetadataFallback(this, finalItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither assets nor live streams are read with
                        // ShoutcastInfoTask.
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(finalItem.uri);
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed in a posted call, after
                // this prepare step has returned.
                if (handler != null) {
                    // Without a pending item, the progress dialog just shown is removed and the
                    // failure toast appears.
                    handler.post(new Audio579466TrackInfoFailure(this));
                }
            }
        }
        
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked submenu entries follow the stored modes, not the menu's earlier
				// state.
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting value, so a mode outside the switch checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // An empty grantResults array, as when the prompt is interrupted, counts as a
                // refusal. The waiting fields are cleared afterwards for every request code,
                // including codes passed to the superclass.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row from requestRingtonePermission,
                    // because it is cleared only after the switch.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }
        // Cleared after every result, so a denied or unrelated answer leaves no request waiting.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed. After an expand, the playlist is expanded
        // again. After a save, it is reloaded with the 86,400,000 ms (24 hour) age limit.
        if (playlistExpandable) {
            // AdHelper.refresh runs only for expandable playlists.
            AdHelper.refresh();

            // The manager's last status decides what happens. Any other status leaves the playlist
            // as it is.
            PlaylistStatus playlistStatus = Audio579466_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig stays true from here until the next onPause.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is running, so onCreate can restart it. The
        // scroll position is read from the live dialog only while it is showing. Otherwise the key
        // is absent and onCreate reads 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        // Saved even when null, so a restored screen starts with the same failed uri, or with
        // none.
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset replaces the stored one, so the saved value follows the
                // user's last scroll.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);

        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // The title text is saved and shown again in onCreate before the service connects.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindPending prevents a second bind while the first is still waiting for
        // onServiceConnected. onStop clears both flags.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then
                // reconciles the playlist and any auto play request.
                Intent intent = new Intent("com.velnevio.musikindieindonesia.audio.action.START", null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent,  playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start with no guard, and onStop unbinds it every
        // time.
        bindService(new Intent("com.velnevio.musikindieindonesia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when null. onStop unregisters and nulls them, so each is
        // registered once per start.
        if (audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts all go to one
            // receiver.
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.broadcast.STATE_CHANGED");
            filter.addAction("com.velnevio.musikindieindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnevio.musikindieindonesia.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnevio.musikindieindonesia.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnevio.musikindieindonesia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Inner receivers are created with this activity as their outer instance, so they read
            // its fields directly.
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnevio.musikindieindonesia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Runs even before the service connects, and in that case shows the idle state.
        refreshControls();
        
    }

    @Override
    protected void onStop() {

        // super.onStop runs before the playlist is saved and the services are unbound.
        super.onStop();
        
        // The playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio579466_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null) {
            // The sync task stops at its next per-item check. As an AsyncTask, it does not reach
            // onPostExecute after the cancel.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A bind still waiting for onServiceConnected, or one whose service disconnected, is
        // unbound too. Unbinding also resets bindPending, so the next onStart binds again.
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Paired with the unguarded bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        
        // Cached views are dropped so they are looked up again after a restart. A null seekBar
        // also ends the progress loop.
        titleText = null;
        
        seekBar = null;
        
        // Also clears progressWhenReady, so no stale progress request is applied to the next menu.
        hideRefreshProgress();

    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls background is left unchanged.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Called from AndromoActivity.onPostCreate with -1 as the text color, which makes
        // applyToolbarColors read the toolbar theme.
        applyToolbarColors(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this from onCreate before the action bar is set up.
        setContentView(R.layout.audio_main);
    }


    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so the result there is
     * always true.
     */
    private boolean canWriteSettings() {

        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports the special write settings access the user grants
            // on the system screen.
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), together with the
     * playlist's state and current index. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void savePlaybackState() {
        // Without a layout manager there is no position to save, so nothing is written.
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, as in an empty list.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // The player state is stored by enum name. The list index and track go to
                    // getPreferences, separate from the modes in getPrefs.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {

        // The playlists are compared with matches. A service with no playlist passes null to it.
        boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * The stored name wins. Because a default name is supplied, repeatMode is null only when
     * preferences are unavailable; then the playlist, the service and finally OFF are tried in
     * that order. valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeat = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // Example: a stored "ONE_TRACK" gives ONE_TRACK. With no stored entry, the default
            // "OFF" gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                 repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffle = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // With no stored entry, the default name gives SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                 shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * The modes live in this named preferences file. getPreferences holds the scroll position and
     * track index separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velnevio.musikindieindonesia.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Turning shuffle on reorders the activity's playlist and, separately, the service's playlist.
     * The service playlist is shuffled only if it does not share its order with the activity's, so
     * a shared order is not shuffled twice. The mode is committed so that getShuffleMode returns
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the tracks at once, not only the mode flag. Turning
                // it off leaves the current order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator follows the requested mode even when there is no playlist or service.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the playlist, the indicator and the preferences all receive the new mode. A
     * null or empty message skips the toast, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the activity's playlist gets the
            // field set directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * If the refresh menu item does not exist yet, the request is remembered in progressWhenReady.
     * onCreateOptionsMenu shows the progress once it finds the item, and the flag is kept across
     * recreation through the instance state.
     */
    private void showRefreshProgress() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the progress, and hideRefreshProgress
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

	/**
	 * seekBar is looked up every time because onStop nulls it. The controls are live only when the
	 * service plays this playlist. Otherwise everything returns to the idle state of 0:00 and
	 * no_track, and blinking stops.
	 */
	private void refreshControls() {
        
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                boolean prepared = audioService.isPrepared();
                if (prepared) {
                    // The bar's range is the service's duration, so positions and the maximum
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is the no_track placeholder. This keeps an error message or a
                    // newer title from being overwritten.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int value = audioService.getCurrentPosition();
                    String time = null;
                    if (value != -1) {
                        seekBar.setProgress(value);
                        time = TimeFormat.format(value);
                    }
                    else {
                        // -1 from the service means there is no position yet, and it shows as
                        // 0:00.
                        seekBar.setProgress(0);
                        time = "0:00";                            
                    }
                    setCurrentTime(time);
                    
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(total == -1 ? "0:00" : TimeFormat.format(total));
                    
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the once-a-second loop of progressRunnable, which stops itself
                        // when playback stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, because progress set from code also calls this
                        // listener. Seeking needs the service to be on this playlist, but the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormat.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                });

                // Play and pause follow the service's playing flag, filtered again through
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle branch also runs when the bar exists but the service is not bound yet.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                
                String time = "0:00";                            
                setCurrentTime(time);
                setTotalTime(time);
                // The title falls back to no_track whenever the controls go idle.
                setTrackTitle(getString(R.string.no_track));
                
                resetBlink();
                
                // The list is redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_audio579466;

            // The adapter is built once. Later calls only give it the new playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the first fully visible row saved by savePlaybackState, or to
        // row 0 when nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Example: with listIndex 7 saved on the last pause, the list opens at row 7.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs the playlist to be initialized first.
        if (playlist != null && audioService != null) {
            // Auto play starts only when it would not interrupt anything: the service is stopped,
            // or it is paused on a different playlist. A service that is playing, or is paused on
            // this playlist, is left alone, and the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request there is nothing to clear, so the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // If the service is not bound, both flags survive, and onServiceConnected handles them
            // instead.
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {

        // The intent uses the application context. The manager answers with PLAYLIST_EXPANDED or
        // an ERROR broadcast.
        Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579466_PlaylistManager.class);
        
        // The seed playlist is built like the one in onCreate, but without the resource arrays,
        // which go to the manager as ids below.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.folder = "Audio579466/playlist_1018904_612866_579466";
        expander.scannerMode = Playlist.ScannerMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        
        // The manager reads this seed playlist through a static hand-off, so it must be set before
        // startService. Files, titles, descriptions and types are passed as resource ids for the
        // manager to read.
        Audio579466_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579466_track_files);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579466_track_titles);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579466_track_descriptions);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579466_track_types);

        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", "Audio579466_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress lasts until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
        showRefreshProgress();
    }
    
    private void savePlaylist() {
        // Called from onStop and after a load. Nothing waits for the result, and PLAYLIST_SAVED
        // changes nothing here.
        Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.SAVE", null, this, Audio579466_PlaylistManager.class);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", "Audio579466_playlist.json");
        // Same static hand-off as in expandPlaylist: the playlist is set before the SAVE request
        // starts.
        Audio579466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
            
            // Every service broadcast is ignored unless the service is playing this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

			if ("com.velnevio.musikindieindonesia.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state) {
				// Preparing shows pause at once and resets the time and the bar before the track
				// reports any position.
				case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();

    				if (seekBar != null) {
						seekBar.setProgress(0);
					}
                    setCurrentTime("0:00");
				
					break;
				// onStop may have dropped the bar, so it is looked up again here.
				case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
				
                    updatePlayPauseButtons(false);
					resetBlink();
                    
				    // On stop the title is cleared unless it already shows no_track.
				    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
				
					break;
					
				case Playing:
                    // refreshControls already sets the buttons; they are set again here, and any
                    // blinking stops.
                    refreshControls();
				
                    updatePlayPauseButtons(true);
                    resetBlink();

					break;
					
				case Paused:
                    // Paused shows play and starts the time blinking.
                    updatePlayPauseButtons(false);
				
					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				}

                // Every state change redraws the list, so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.velnevio.musikindieindonesia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position 0 is used when the extra is missing.
					int position = intent.getIntExtra("com.velnevio.musikindieindonesia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String time = TimeFormat.format(position);
					setCurrentTime(time);
				}
			}
            else if ("com.velnevio.musikindieindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty text shows no_track. Text "Song" while the service is stopped and
                // the title is not no_track blanks the title.
                String message = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.NOW_PLAYING_TEXT");
				// Empty text means no_track. While the service is stopped, new text blanks the
				// title instead, unless the title already shows no_track.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    message = "";
				}
				setTrackTitle(message);
			}
            else if ("com.velnevio.musikindieindonesia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.velnevio.musikindieindonesia.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays until a new title or state arrives.
                String message = intent.getStringExtra("com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
		}
        
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
	    public AudioCacheServiceReceiver() {
	    }
	    
	    @Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.velnevio.musikindieindonesia.SetRingtoneService.ERROR".equals(action)) {

            }
		}
	        
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The manager's result is taken from its static current playlist, not from the
            // broadcast extras.
            if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistSynced is computed before the field is replaced. It is true when the
                // service had no playlist or was following the old one, so the service is moved to
                // the freshly loaded playlist below. It is false when the service is not bound.
                boolean playlistSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null means the manager had nothing to hand over, and then nothing below runs.
                Playlist localPlaylist = Audio579466_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    // Repeat and shuffle modes come from preferences and override whatever the
                    // loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and state over
                    // before the list is drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back at
                    // once.
                    savePlaylist();

                    // audioService cannot be null here, because playlistSynced requires a bound
                    // service.
                    if (playlistSynced) {
                        // Here the service, which was following the old playlist, moves to the
                        // loaded one.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    // Same blink rule as on connection: when the service is paused on this
                    // playlist, the time blinks.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the packaged
                // resources. The result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as for PLAYLIST_LOADED, but with no save here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playlistSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio579466_PlaylistManager.getCurrentPlaylist();
                
                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager handed back no playlist, so the refresh progress ends
                // with every PLAYLIST_EXPANDED broadcast.
                hideRefreshProgress();
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only a status extra carrying a PlaylistStatus name is acted on; a missing extra
                // is ignored.
                String status = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expanding error ends the refresh progress;
                    // load and save errors change nothing here.
                    PlaylistStatus feedStatus = PlaylistStatus.valueOf(status);
                    switch (feedStatus) {

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    }
                }
            }

        }
        
    }
    
	/**
	 * Reconciles cache entries with the playlist in the background and returns a Boolean dirty
	 * flag. onPostExecute redraws the list only if something changed and the task was not
	 * cancelled. activity must be set before execute. onStop cancels the task, and the loops check
	 * isCancelled once per item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
	    
	    /**
	     * Set by the cache connection before execute; the task reaches all its state through this
	     * field.
	     */
	    Audio579466 activity;
        
        @Override
		protected final Object doInBackground(Object[] params) {
		    boolean dirty = false;
            
            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                
                // Connectivity is read once per run, so every row is judged by the same snapshot.
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean mobileConnected = ConnectivityUtils.isMobileConnected();
                
                if (activity.audioService != null) {
                    // Computed once per run, so a track change during the loop is seen only by the
                    // next run.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
    
                        if (item == null) {
                            continue;
                        }
                        
                        String key = item.uri;
                        boolean playingItem = item.isSameTrack(currentItem);
                        
                        if (activity.audioCacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            
                            // An enabled entry stays enabled only while Wi-Fi is connected and its
                            // file exists. A disabled entry that was downloaded is enabled again
                            // under the same condition; otherwise its status goes back to NONE.
                            if (cacheItem.downloaded) {
                                // Example: a downloaded entry checked while Wi-Fi is off is marked
                                // not downloaded, and the list is flagged dirty.
                                if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }
                                dirty = true;
                            }
                            
                            // status is read from the cacheItem fetched above.
                            CacheItem.CacheStatus status = cacheItem.status;
                            
                            // On a mobile connection, queued items that are cacheable and not live
                            // streams start downloading.
                            if (mobileConnected && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playingCurrentPlaylist || !playingItem)) {
                                // PLAYING or STREAMING marks left on rows that are not the current
                                // track are reset to STOPPED.
                                activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                dirty = true;
                            }
                        }
                        
                        // The current row takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the row is left
                        // as it is.
                        if (playingCurrentPlaylist && playingItem) {
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    // A current row that is neither playing nor paused is skipped,
                                    // and dirty is not set for it.
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            
                            activity.audioCacheService.setStatus(key, status);
                            dirty = true;
                        }
                    }
                }
                else {
                    // Without a bound service, only the enabled and downloaded checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item == null) {
                            continue;
                        }
                        
                        String key = item.uri;
                        // Rows without a cache entry are skipped.
                        if (!activity.audioCacheService.containsItem(key)) {
                            continue;
                        }
                        
                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        if (cacheItem.downloaded) {
                            if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(key, false);
                        }
                        else {
                            // Entries that are neither downloaded nor DOWNLOADED need no change.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(key, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                            }
                        }
                        // Every row that reaches this line was changed, so the list is flagged
                        // dirty.
                        dirty = true;
                    }
                }
                
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dirty);
	    }
	    
        @Override
	    protected final void onCancelled() {
	    }
	
        @Override
		protected final void onPostExecute(final Object result) {
		    Boolean refreshAdapter = (Boolean)result;
		    // refreshAdapter is never null, because doInBackground always returns a Boolean.
		    if (!this.isCancelled() && refreshAdapter && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        }
		}
	
	}
}
