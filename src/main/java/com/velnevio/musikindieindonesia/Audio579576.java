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
 * Acts as its own click listener for the player buttons and as both the item-click listener and
 * the context-menu creator for PlaylistAdapter, which is why refreshAdapter passes this activity
 * three times when it creates the adapter.
 */
public class Audio579576
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{

    /**
     * Shared by every instance of this activity and used only by isParentReachable, which asks it
     * about reachability with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Starting value of the five option flags below; since it is true, the ringtone, notification,
     * alarm, share-context and share-option features are all on unless one of those fields is
     * changed.
     */
    private static boolean defaultEnabled = true;

    /**
     * Assigned in onCreate from R.id.recycler; the receivers, playTrack and the menu handlers call
     * recyclerView.getAdapter() directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshAdapter to
     * scroll back to it, under the "listIndex" key of the activity's private preferences.
     */
    protected LinearLayoutManager layoutManager;

    // Constants.
    private static final int REQUEST_RINGTONE_SOUND = 1;
    /**
     * Request codes 1 to 3 serve three roles at once: the value stored in pendingPermissionType,
     * the request code passed to ActivityCompat.requestPermissions, and the key that
     * onRequestPermissionsResult maps back to a RingtoneManager sound type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by
     * WriteSystemSettingsPermissionDialogListener; it must differ from 1 to 3 so onActivityResult
     * can tell it apart from the storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys of the saved-instance Bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so both sides must use these same constants.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds lastBadHtml across recreation, so a live stream URI that was recorded there still
     * skips the stream metadata request after a rotation.
     */
    private static final String SAVE_BAD_HTML = "LastBad7Html";
    /**
     * Stores refreshInProgress, so a refresh animation that was requested before the menu existed
     * is still shown by onCreateOptionsMenu after recreation.
     */
    private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Carries the playlist index of the track to play in each play intent sent to AudioService,
     * both direct ones and the PendingIntent built for download-and-play.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.velnevio.musikindieindonesia.extra.TRACK_INDEX";
    /**
     * Every place in this class that puts this extra writes 0.
     */
    private static final String EXTRA_PLAYER_TYPE =
            "com.velnevio.musikindieindonesia.extra.PLAYER_TYPE";
    /**
     * Extra key under which every load, expand and save request tells the playlist manager which
     * file to use.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME";
    /**
     * The same file name goes into load, expand and save requests, so a playlist saved on onStop
     * or after loading is the one found by the next load.
     */
    private static final String PLAYLIST_FILENAME = "Audio579576_playlist.json";
    /**
     * Used as the expander's folder, which then becomes playlist.folder; that folder prefixes
     * asset paths for track info and is handed to SetRingtoneService.
     */
    private static final String PLAYLIST_ID = "Audio579576/playlist_1018904_612866_579576";

    // Dialog constants.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs; showDialog with either id runs onCreateDialog once and
     * onPrepareDialog on every show.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Enabled state for options.
    private boolean ringtoneEnabled = defaultEnabled;
    /**
     * Each flag both decides whether onCreateItemContextMenu adds its entry and is checked again
     * in onContextItemSelected before acting.
     */
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareContextEnabled = defaultEnabled;
    private boolean shareOptionEnabled = defaultEnabled;

    /**
     * Resource id of the app name, looked up in onCreate when still -1 and used for the fallback
     * "listening to" share text.
     */
    int appNameId = -1;
    private int toolbarSwatchColor;
    /**
     * Starting tint only; applyColorTheme runs from onCreate and from onToolbarSwatchReady and
     * replaces both tints before the controls are coloured.
     */
    private int primaryTint = -536870913;
    private int inactiveTint = -536870913;

    // Display rotation.
    private int displayRotation = -1;

    // Menu.
    private MenuItem refreshMenuItem;

    // Handler for callbacks to the UI thread.
    private final Handler mainHandler = new Handler();

    // Dialogs.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState reads it from the live
     * view, onCreate restores it, onPrepareDialog applies it, and showTrackInfo resets it to 0 for
     * new info.
     */
    int trackInfoScrollY;

    // Info for the track info dialog view.
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    // Track info metadata retrieval tasks.
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task currently fetching info for pendingTrackInfoItem; cancelling the progress
     * dialog or destroying the activity cancels it, and showTrackInfo clears it once results
     * arrive.
     */
    InfoTask trackInfoTask;
    /**
     * Compared against stream URIs by isNewBadHtml; a live stream whose URI equals it gets empty
     * stream info instead of a new request. Being volatile, a write made on another thread is seen
     * by the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be displayed; set by showTrackInfo, cleared by the
     * dialog's OK button or cancel, and saved so onCreate can restore it.
     */
    boolean showingTrackInfo;

    // Status text.
    private String statusText;
    /**
     * Obtained in onCreate before onStart registers any receiver through it, so the three
     * receivers only get broadcasts sent within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Receivers.
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop cycle registers each one exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist.
    private Playlist playlist;
    /**
     * Whether the track resources need expanding by the playlist manager; it decides refresh
     * support, saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshAdapter or onServiceConnected plays track 0 once both the playlist and the
     * service exist, then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1 for none; whichever of refreshAdapter or
     * onServiceConnected first sees both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh menu item; true only for expandable playlists, and onCreateOptionsMenu
     * removes the item when false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation and the flag is then cleared.
     */
    private boolean refreshInProgress;
    /**
     * Set when the activity hands over non-configuration state and cleared in the next onPause.
     */
    private boolean configChanging;
    /**
     * Together with pendingTrackIndex, remembers a set-as-sound request while permission dialogs
     * or screens are open; -1 in both means nothing is pending, and every permission outcome
     * resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Player.
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null at
     * any time before connection, so every use checks it.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * Created on first use by showToast and reused, so each new mode message updates the one Toast
     * instead of creating another.
     */
    private Toast toast = null;

    // Player controls.
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Found lazily by updateControlVisibility and onCreate; exactly one of the two is visible at a
     * time.
     */
    private ImageButton playButton, pauseButton;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * uses it to decide between binding and just refreshing controls.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds; onStart binds only when neither flag is
     * set, so a bind that has not connected yet is not repeated.
     */
    private boolean bindRequested = false;

    /**
     * Visibility to apply on the next blink; each run applies it and then flips it, so consecutive
     * runs alternate between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Drives the blinking time display while playback is paused; startTimeBlink and stopTimeBlink
     * start and stop it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is only found lazily by setCurrentTimeText, so a blink that runs
            // before that does nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


    /**
     * Handles state changes from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the player bar and the list from the service's state, position, now-playing text
         * and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Drops every broadcast while the service is unbound, the playlist is not yet built,
            // or the service is playing a different playlist, so only this playlist's playback
            // moves these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.velnevio.musikindieindonesia.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the name of an AudioService.State constant.
                String stateString = intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A state name that matches no constant makes valueOf throw
                // IllegalArgumentException, and a missing extra passes null, which makes it throw
                // NullPointerException.
                AudioService.State playbackState =
                        AudioService.State.valueOf(stateString);

                switch (playbackState)
                {
                    // A new track is being prepared: the title shows the service's text, the pause
                    // button is shown, and the seek bar and current time restart from zero.
                    case Preparing:
                        // Update status text.
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Hide the play button and stop the time indicator from blinking.
                        updateControlVisibility(true);
                        stopTimeBlink();

                        // Reset seek bar to 0.
                        if (seekBar != null) seekBar.setProgress(0);

                        // Reset time indicator.
                        setCurrentTimeText("0:00");

                        break;

                    // Playback ended: the controls return to their idle look, the play button
                    // shows again and the blinking stops.
                    case Stopped:
                        // Set the seekbar progress to 0.
                        if (seekBar == null)
                        {
                            // onStop nulls seekBar, so it is looked up again here in case a stop
                            // arrives after the controls were released.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);

                        // Set time indicator to 0.
                        setCurrentTimeText("0:00");

                        // Show the play button.
                        updateControlVisibility(false);

                        // Stop the time indicator from blinking.
                        stopTimeBlink();

                        // Clears the title unless it already reads "no track"; for example
                        // statusText "Song A" becomes "", while the no_track text stays as it is.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // updatePlayerControls refreshes the seek bar range, both time texts and the
                    // title, and starts the once-a-second progress updates.
                    case Playing:
                    {
                        // Update controls and status text.
                        updatePlayerControls();

                        // Hide the play button and stop the time indicator from blinking.
                        updateControlVisibility(true);
                        stopTimeBlink();

                        break;
                    }
                    // Paused keeps the position on screen but shows the play button and makes the
                    // current time blink.
                    case Paused:
                        // Show the play button.
                        updateControlVisibility(false);

                        // Make the time indicator blink.
                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Update playlist display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rebinds visible rows after every state change so the list can show the new
                // playing, paused or stopped state of the current track.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.velnevio.musikindieindonesia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlayerControls sets from audioService.getDuration().
                    int newPosition = intent.getIntExtra(
                            "com.velnevio.musikindieindonesia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    // Update current time indicator.
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            }
            else if ("com.velnevio.musikindieindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Track change, so update now playing text.
                String nowPlaying = intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string instead of a blank title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a new non-empty text is shown as "" unless the
                    // title currently reads "no track"; for example stopped with title "Old" and
                    // new text "New" leaves the title blank.
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            }
            else if (!"com.velnevio.musikindieindonesia.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.velnevio.musikindieindonesia.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered in onStart but this chain gives it no handling, so
                // only ERROR broadcasts reach this block.
                String errorMessage = intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }

    }


    /**
     * Receives the responses of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.velnevio.musikindieindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Indicates if the current player is playing the playlist associated with the
     * current activity.
     *
     * @return	true if the current player is playing the activity's playlist,
     * 			false if it is not.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Returns false whenever either side is missing, so callers can use it as the single guard
        // before acting for this playlist.
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }


    /**
     * Called when the user taps a list item.
     *
     * @param	position	index of the tapped track
     */
    @Override
    public final void onItemClick(int position)
    {
        // If index is negative, the list item wasn't mapped to an playlist item.
        if (position < 0) return;

        // Taps go straight to playback; a negative position is filtered out above because it means
        // the row has no playlist item.
        playTrack(position);

        String category = getEventName();
        String action = getActivityTitleForAnalytics();
    }


    /**
     * Starts playing the indicated track immediately.
     *
     * @param	trackIndex		index of the track in the playlist
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The selection is stored in the activity's playlist first, even if the service is not
            // yet available, so the list shows the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is read through the adapter, so a tap before refreshAdapter created it plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            // Hands the service this activity's playlist before the play intent, so the index in
            // the intent refers to this list.
            audioService.setPlaylist(playlist);
            // Zeroes resumePosition and clears the resume flag, so the play request is not paired
            // with a position kept from earlier playback.
            audioService.resumePosition = 0;
            audioService.setResume(false);
            // Action and target class are taken from the bound service object, so the intent
            // reaches the same service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            // startService delivers the play request; binding alone would not carry the intent's
            // action and track index.
            startService(intent);

            // Force track info display to show the title of the new track.
            trackTitleView = null;

            // When not yet bound, binding with the same intent makes onServiceConnected refresh
            // the controls; when already bound, the controls are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;

                // Binding occurs after using startService().
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Force controls to update.
                updatePlayerControls();
            }
        }
    }


    /**
     * Makes the current time display blink.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Stops time display from blinking.
     */
    private void stopTimeBlink()
    {
        // Stops only once the view is known, then forces it visible so a blink caught in its
        // hidden phase does not leave the current time invisible.
        if ((timeBlinker != null) && (currentTimeView != null))
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Updates the player UI to the current playlist and track.
     */
    private void updatePlayerControls()
    {
        // Get seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Returns early when the controls layout has no seek bar, for example when the ViewStub
        // inflation in onCreate produced nothing.
        if (seekBar == null) return;

        // The active branch runs only when the service is playing this playlist; otherwise the
        // else branch resets everything to the idle "no track" state.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            // Enable controls.
            seekBar.setEnabled(true);

            // Position and duration are only read from a prepared service; an unprepared one gets
            // an enabled seek bar at zero.
            if (audioService.isPrepared())
            {
                // Update seek bar max.
                seekBar.setMax(audioService.getDuration());

                // Set the track title text.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    // The title is only overwritten when the view has not been found yet, no text
                    // is set, or it reads "no track", so an error message shown by the receiver is
                    // kept; playTrack nulls trackTitleView to force a new title.
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // Update current progress.
                int progress = audioService.getCurrentPosition();
                String currentTime;
                // -1 from getCurrentPosition means no position is available, and the display falls
                // back to 0 and "0:00".
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormat.format(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                // Update total time indicator.
                int totalTime = audioService.getDuration();
                // Same -1 convention for the duration: a duration of -1 shows "0:00" as the total
                // time.
                setTotalTimeText((totalTime != -1) ?
                        TimeFormat.format(totalTime) : "0:00");

                // Posts the first progress tick one second later; progressUpdater keeps reposting
                // itself while the service plays.
                if (audioService.isPlaying())
                {
                    // Start indicator update.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; only changes made by the user are forwarded
            // as seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // fromUser is false for the setProgress calls made by the receiver and
                    // progressUpdater, so those never feed back into seekTo.
                    if (fromUser && (audioService != null))
                    {
                        // The seek is sent only while the service still plays this playlist,
                        // checked at drag time, but the time text follows the thumb either way.
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // Set play/pause button state.
            updateControlVisibility(audioService.isPlaying());
        }
        else
        {
            // Disable controls.
            seekBar.setEnabled(false);
            // Idle state: disabled seek bar at zero, play button visible, both times "0:00" and
            // the "no track" title.
            seekBar.setProgress(0);
            updateControlVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            // Disable the time blinker.
            stopTimeBlink();

            // Refresh the playlist display.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                // Rebinds the rows so none of them still shows a playing or paused state.
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Runnable for the audio player seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Each run shows the current position and reposts itself one second later only while the
        // service is playing; the chain ends when playback stops or when onStop has nulled
        // seekBar.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update current progress.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        // ProgressBar clamps the -1 to its minimum of 0, so an unknown position
                        // shows an empty bar with "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update it again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Updates the play/pause button visibility.
     *
     * @param	playing		true if the audio player is playing, false if not
     */
    private void updateControlVisibility(boolean playing)
    {
        // Swap play/pause controls.
        boolean swapPlayPauseButtons = playing && isPlayingThisPlaylist();

        // The pause button shows only when playing is true and the service is playing this
        // playlist; any other case shows the play button, for example playback of a different
        // playlist leaves play visible here.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (swapPlayPauseButtons)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (swapPlayPauseButtons)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the track title text display.
     *
     * @param	text	text to set track title to.
     */
    private void setTrackTitleText(String text)
    {
        // statusText records the text even when the view is not found yet; the receivers compare
        // against it and onSaveInstanceState saves it.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Updates the current time text display.
     *
     * @param	text	text to set current time to.
     */
    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and cached, so calls made before the controls are
        // inflated are ignored rather than failing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Updates the total time text display.
     *
     * @param	text	text to set total time to.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Gets the event name for analytics.
     *
     * @return event name
     */
    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Gets the analytics category name.
     *
     * @return category name
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type name used for analytics by the base activity.
        return "Audio";
    }

    /**
     * Gets the activity title for analytics.
     *
     * @return	activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string resource is used for the toolbar in onCreate.
        return getString(R.string.Audio579576_activity_title);
    }

    /**
     * Connection to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // reference.get() can be null, so every later use of audioService is null-checked.
            audioService = (AudioService)((ServiceBinder)binder).reference.get();
            // serviceBound is set before the UI refresh so later calls in this callback see the
            // bound state.
            serviceBound = true;

            // Update player controls.
            updatePlayerControls();

            // Update blinker if needed.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused))
            {
                // A service that was already paused on this playlist gets the blinking time
                // indicator straight away, matching what a Paused broadcast would do.
                startTimeBlink();
            }

            // Playlist syncing and autoplay need both objects; if the playlist is still being
            // loaded, PlaylistManagerReceiver performs the sync when it arrives.
            if ((playlist != null) && (audioService != null))
            {
                // The service's current playlist decides whether this activity adopts it or hands
                // over its own.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one is treated the same: it receives this
                // activity's playlist in the else branch.
                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0))
                {
                    // When the service already plays an equal playlist, the activity switches to
                    // the service's object so both work on the same current index and state.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's instance of this playlist.
                        playlist = servicePlaylist;

                        // Clears the resume position and flag after adopting the service's
                        // playlist, the same reset done before every play request here.
                        audioService.resumePosition = 0;
                        audioService.setResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is pointed at the adopted object so the rows reflect the
                        // service's current track.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    // Same reset after handing the service this activity's playlist.
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                }

                // If a track was selected, play it now.
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the launching intent takes priority over a generic
                    // autoplay of track 0; both flags are cleared so neither runs twice.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                // If playlist was just loaded, autoplay the first track if needed.
                else if (pendingAutoPlay)
                {
                    // Plays from the first track when only the generic autoplay was requested.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update shuffle and repeat mode indicators.
            updateShuffleIndicator(getSavedShuffleMode());
            // Refreshes the indicators from the saved preferences now that the service exists.
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; bindRequested stays true, so onStart does not bind
            // again and onStop still calls unbindService.
            serviceBound = false;
        }
    };

    /**
     * Connection to cache service for caching interaction.
     */
    private AudioCacheService cacheService;
    /**
     * True only after the cache service connected; onStop unbinds it only in that case.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation; started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheObserver serviceHolder;

    /**
     * Connection to AudioCacheService; on connect it selects the cache, merges this activity's
     * cache file and reconciles the playlist's cache states in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The binder's reference is dereferenced without a null check, so a null reference
            // here throws on switchCache.
            cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheBound = true;

            // The cache is switched first and this activity's cache file merged into it next, so
            // the sync task that starts afterwards sees the merged entries.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio579576_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field, so it must
            // be set before execute.
            cacheSyncTask.activity = Audio579576.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself keeps its last reference after a disconnect; cacheFileExists and
            // the context-menu handlers only check it for null.
            cacheBound = false;
            serviceHolder = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view through setContentView(), so the findViewById calls
        // below find the audio_main layout.
        super.onCreate(savedInstanceState);
        // Must be obtained here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio579576_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; if the stub is missing, every control lookup
        // below returns null and the null checks skip them.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id, so its child ids such as R.id.play stay
            // reachable through findViewById.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                // Hides the stub if inflation returned no view.
                stub.setVisibility(View.GONE);
            }
        }

        // Only the buttons found in the layout get this activity as listener; onClick dispatches
        // on the view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recyclerView is dereferenced right away, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set yet. The id is later passed to ResourceNames.getAppName for the default
        // share text.
        if (appNameId == -1)
        {
            // Looked up once per activity instance and reused for every share text.
            appNameId = ResourceNames.getAppNameId(this);
        }

        // Restore the dialog states.
        boolean trackInfoPending;
        // Restores the dialog, refresh and status state saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // trackInfoPending starts from the saved flag and is forced true below when a metadata
            // request was in flight.
            trackInfoPending = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            // Keeps the last bad stream URI across recreation; see isNewBadHtml.
            lastBadHtml = savedInstanceState.getString(SAVE_BAD_HTML);
            // A restored pending item means the progress dialog was showing, so the fetch can
            // start again when that dialog is prepared.
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVE_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // Restoring the title through setTrackTitleText also sets statusText and updates the
            // view if it is already inflated.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // These three flags are restored here, but the menu and animation they control are
            // created later.
            refreshInProgress = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_IS_EXPANDABLE);
        }
        else
        {
            // A fresh start has no dialog to restore.
            trackInfoPending = false;
        }

        // The launching intent may carry a track to autoplay once the playlist and service are
        // both ready.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which disables the explicit autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay of track 0 is off at each creation; only the explicit index can start
        // playback here.
        pendingAutoPlay = false;

        // Only starts a new load or build while the playlist manager is idle; when it is busy, its
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio579576_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track type and file arrays whether the playlist needs expanding by
            // the manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio579576_track_types,
                    R.array.Audio579576_track_files);
            // An expandable playlist is loaded from the saved file when young enough, otherwise
            // expanded; a load of 0 applies while track info is being restored.
            if (playlistExpandable)
            {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;

                // Reuse a saved playlist for a day unless track info is being restored.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                // The folder becomes playlist.folder, which later prefixes asset paths and is
                // passed to SetRingtoneService.
                expander.folder = PLAYLIST_ID;
                Playlist.Expander trackExpander = expander.fromResources(this,
                        R.array.Audio579576_track_files,
                        R.array.Audio579576_track_titles,
                        R.array.Audio579576_track_descriptions,
                        R.array.Audio579576_track_types);
                // Shuffle and repeat come from the saved preferences so the built playlist matches
                // the indicators.
                trackExpander.scannerMode = Playlist.ScannerMode.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                // Records this activity's class name in the playlist.
                trackExpander.activityClassName = getClass().getName();
                // refreshAdapter then shows the playlist and runs autoplay if the service is
                // already connected.
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // Without a saved state there are no restored flags, so expandability is recomputed
            // here; with one, the values restored above are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio579576_track_types,
                        R.array.Audio579576_track_files);
            }
            // A running expansion needs the refresh animation; before the menu exists this only
            // sets refreshInProgress.
            if (Audio579576_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad container.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the control colour from the toolbar theme.
        applyColorTheme(-1);
    }


    /**
     * Callback for onCreateOptionsMenu().
     * @param	menu	menu which items are added to
     * @return	true if the menu is to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the menuInflater and inflate the menu resource.
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items from the menu resource are then kept or removed depending on
        // the flags.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with the share icon when enabled, and
        // removed otherwise.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(
                    R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists can be refreshed.
        if (needRefreshAction)
        {
            // Keeps a reference so the refresh animation can be started and stopped later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed; startRefreshAnimation then
            // clears refreshInProgress.
            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing the reference makes later animation requests only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class call decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param	shuffleMode		shuffle mode to show
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up on every call, so it works before and after the controls are inflated and does
        // nothing without them.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int tint;
            // Shuffle on uses primaryTint and off uses inactiveTint. The default branch tints and
            // returns itself, so the shared tint after the switch is skipped.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                // Shuffle on changes only the tint; the drawable already on the button is kept.
                case SHUFFLE:
                    tint = primaryTint;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets the shuffle mode for the player. It sets the option in the
     * current playlist, service, and shared preferences.
     *
     * @param	shuffleMode		new shuffle mode
     * @param	msgText			text to show in a toast, or null for none
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgText)
    {
        // Stays null when the service is missing, which skips the service update below.
        Playlist servicePlaylist = null;

        // Update current playlist if set.
        if (playlist != null)
        {
            // Mode and order are changed in the activity's playlist first.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only switching to SHUFFLE reorders; switching to SEQUENTIAL only changes the
                // mode field.
                playlist.shuffle();
            }
        }

        // Update the service's playlist.
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist can be a different object from the activity's, so its mode is set
        // separately.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when sharesOrderWith does not report a match
            // with the activity's playlist. When they are the same object it was already shuffled
            // above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.sharesOrderWith(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // Update UI.
        updateShuffleIndicator(shuffleMode);

        // Update shared preferences.
        SharedPreferences prefs = getAppPreferences();
        // The mode is stored by constant name; getSavedShuffleMode reads it back with valueOf,
        // which is why names must stay stable.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_SHUFFLE, shuffleMode.name());
                // commit writes synchronously, so a following getSavedShuffleMode already sees the
                // new mode.
                editor.commit();
            }
        }

        // Show a toast with the mode status.
        if ((msgText != null) && (msgText.length() > 0))
        {
            // Menu-driven changes pass null and show no toast; button toggles pass a message.
            showToast(msgText);
        }
    }
    /**
     * Displays a message in a toast.
     *
     * @param	message		message to display
     */
    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                // Created with an empty text and filled by setText below, so the single instance
                // can show any later message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gets the icon for the repeat mode indicator.
     *
     * @return the icon of the repeat mode
     */
    static private int getRepeatModeIcon(Playlist.RepeatMode repeatMode)
    {
        // Only ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and are told apart by tint
        // in updateRepeatIndicator.
        switch (repeatMode)
        {
            case OFF:
                return R.drawable.ic_repeat_black_24dp;
            case ONE_TRACK:
                return R.drawable.ic_repeat_one_black_24dp;
            case ALL_TRACKS:
                return R.drawable.ic_repeat_black_24dp;
            default:
                return R.drawable.ic_repeat_black_24dp;
        }
    }
    /**
     * Updates the repeat mode indicator.
     *
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Looked up on every call and skipped when the controls are not inflated.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // The drawable is set before the tint so the colour filter applies to the right icon.
            int resId = getRepeatModeIcon(repeatMode);
            imageView.setImageDrawable( getResources().getDrawable(resId) );
            switch (repeatMode)
            {
                // OFF uses inactiveTint. ONE_TRACK and ALL_TRACKS use primaryTint, like shuffle on.
                case OFF:
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(Audio579576.this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the repeat mode for the player. It sets the option in the
     * current playlist, service, and shared preferences.
     *
     * @param	repeatMode		new repeat mode
     * @param	msgText			text to show in a toast, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText)
    {
        // Update service object if set.
        if (audioService != null)
        {
            // The service gets the mode through its setter, while the playlist's field is set
            // directly below.
            audioService.setRepeatMode(repeatMode);
        }

        // Update object in playlist if set.
        if (playlist != null)
        {
            // Without a playlist only the service, indicator and preference change.
            playlist.repeatMode = repeatMode;
        }

        // Update UI.
        updateRepeatIndicator(repeatMode);

        // Update shared preferences.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by constant name for getSavedRepeatMode, which reads it back with
                // valueOf.
                editor.putString(KEY_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast with the mode status.
        if ((msgText != null) && (msgText.length() > 0))
        {
            showToast(msgText);
        }
    }

    /**
     * Called when the user taps the options menu.
     *
     * @param	item	menu item tapped
     * @return	true if the item is handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled, with retVal still false, go on to the base class at the end.
        boolean retVal = false;

        switch (item.getItemId())
        {
            // Builds share text from the service when it is prepared, otherwise from the
            // playlist's current track, and falls back to the app name.
            case R.id.share:
                String text = "";

                // A prepared service supplies the text: its now-playing text, plus the track's URI
                // when isStream() is true. Otherwise the playlist's current item is described.
                if ((audioService != null) && audioService.isPrepared())
                {
                    // Separate items by space.
                    final String SEPARATOR = " ";

                    // Add now playing text.
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" text is not shared as a title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        // Example: now-playing text "Song" gives the listening_to string formatted
                        // with "Song".
                        text = getString( R.string.listening_to, nowPlaying );
                    }

                    // Add current track's URL if available.
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only stream items add their URI; for example "Song" plus stream URI U gives
                    // the listening_to text for "Song", a space, then U.
                    if ((currentItem != null) && currentItem.isStream())
                    {
                        if (text.length() > 0) text += SEPARATOR;
                        text += currentItem.uri;
                    }
                }
                else
                {
                    // Without a current index (-1) nothing is described and the default text is
                    // used.
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1))
                    {
                        text = describeNowPlaying(playlist.getCurrentItem());
                    }
                }

                // If there is no text, use a default message.
                if (text.length() == 0)
                {
                    // The fallback names the app instead of a track.
                    text = getString( R.string.listening_to,
                            ResourceNames.getAppName(this, appNameId) );
                }

                // A plain-text ACTION_SEND intent lets the user pick the app to share with.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                retVal = true;
                break;

            // Sends the stop action through startService; without a service the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                retVal = true;
                break;

            // The shuffle options leave retVal false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat options only act when a playlist exists; without one the item falls through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            // The scroll position and current track are saved before the playlist is rebuilt by
            // expansion.
            case R.id.refresh:
                // Refresh the playlist.
                savePlaybackState();
                expandPlaylist();

                String category = getEventName();
                String action = getActivityTitleForAnalytics();
                retVal = true;
                break;

            // Always answered with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            default:
                break;
        }

        // Handled items return true without calling the base class.
        return retVal ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Callback for checking menu items before showing the menu.
     *
     * @param	menu	menu to modify
     * @return	true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check marks follow the saved preferences, not the playlist object, so they match the
        // indicators after recreation.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int optionId;
                // Any mode other than SEQUENTIAL checks the "on" option.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    optionId = R.id.shuffle_mode_off;
                }
                else
                {
                    optionId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(optionId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Same for the repeat submenu; OFF is the default checked option.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" option.
                int optionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(optionId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position, playback state and current track so they can be
     * restored next time the list is displayed.
     */
    private void savePlaybackState()
    {
        // Nothing is saved before onCreate created the layout manager.
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so refreshAdapter
            // scrolls to the top.
            int scroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scroll == RecyclerView.NO_POSITION) scroll = 0;
            // Activity-private preferences, separate from the shared file of getAppPreferences
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // refreshAdapter reads this key back to restore the scroll position.
                    editor.putInt("listIndex", scroll);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name together with the current
                        // index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, which matters because onPause and the refresh
                    // action call this just before other work.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets the named package preferences for the app.
     *
     * @return preferences for the app
     */
    private SharedPreferences getAppPreferences()
    {
        // One named file shared by any code that opens this name, unlike getPreferences, which is
        // private to this activity class.
        return getSharedPreferences("com.velnevio.musikindieindonesia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Preference key of the repeat mode.
     */
    private final static String KEY_REPEAT = "REPEAT_MODE";

    /**
     * Looks up and returns the last selected repeat mode, or the default.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        // With preferences available, a missing key yields OFF and the playlist and service
        // fallbacks below are not reached; a stored name that is not a RepeatMode constant throws
        // IllegalArgumentException.
        Playlist.RepeatMode repeatMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT,
                        Playlist.RepeatMode.OFF.name())) :
                null;
        // Only reached when no preferences object is returned: the playlist's mode wins, then the
        // service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Preference key of the shuffle mode.
     */
    private final static String KEY_SHUFFLE = "PLAYLIST_MODE";

    /**
     * Looks up and returns the last selected shuffle mode, or the default.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        // Same rule as the repeat mode: fallbacks only without preferences, and a stored name must
        // match a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        // Fallback order matches the repeat mode: playlist first, then service, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }


    /**
     * Loads a saved playlist from a file if possible.
     *
     * @param	expirationDelay		length of time in milliseconds that a saved
     * 								playlist should be used until refreshing it
     */
    private void loadPlaylist(long expirationDelay)
    {
        // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter makes the receiver expand the playlist instead.
        Intent loadIntent = new Intent(
                "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.action.LOAD",
                null, this, Audio579576_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Maximum age of a saved playlist that may still be used, in milliseconds.
        loadIntent.putExtra(
                "com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationDelay);
        // Work happens in the manager service; the result comes back through
        // PlaylistManagerReceiver.
        startService(loadIntent);
    }

    /**
     * Expands the playlist from the track resources.
     *
     */
    private void expandPlaylist()
    {
        // Uses the application context for the intent's target component.
        Intent intent = new Intent(
                "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio579576_PlaylistManager.class);

        // The expander carries only the folder, modes and class name; the track resource arrays
        // travel as resource-id extras below.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.folder = PLAYLIST_ID;
        expander.scannerMode = Playlist.ScannerMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        // The built playlist is handed over through a static field of the manager before the
        // service starts.
        Audio579576_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579576_track_files);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579576_track_titles);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579576_track_descriptions);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579576_track_types);
        // With the file name and the save flag, the expanded playlist is also written to the same
        // file that loadPlaylist reads.
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        // Save after expanding.
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts any pending autoplay.
     */
    private void refreshAdapter()
    {
        // Called before onCreate created the view, it does nothing.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as listener and menu creator;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio579576));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if the service connects later,
        // onServiceConnected handles it instead.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; paused on this playlist leaves playback
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested index is cleared even when playback was not started, so it is
                // never tried again.
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    // Returns without clearing pendingAutoPlay, which is already false here.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as above for the first track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            // Cleared whichever way the checks went.
            pendingAutoPlay = false;
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
    {
        // -1 means no swatch colour; the control bar keeps its background, but tints are still
        // recalculated below.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            // The inflated controls keep the stub's id, so this finds their root layout.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Adjust control colors based on the toolbar colors.
        applyColorTheme(bodyColor);
    }

    /**
     * Applies the tint colors to the player controls.
     *
     * @param	color	foreground color, or -1 to take it from the toolbar theme
     */
    private void applyColorTheme(int color)
    {
        // -1 resolves the colour from the toolbar theme's text colour; if no toolbar theme
        // resolves, primaryTint keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryTint = color;
            }
        }
        else
        {
            // An explicit body colour replaces primaryTint directly.
            primaryTint = color;
        }
        // inactiveTint starts equal to primaryTint and takes the theme's secondary color only when a
        // toolbar theme resolves.
        inactiveTint = primaryTint;

        // The theme is resolved again; with no toolbar theme, inactiveTint keeps the primaryTint
        // value set above.
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The inactive colour is derived from the theme with primaryTint passed in.
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId),
                    primaryTint);
        }

        // Play/pause buttons
        ImageView playImage = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and the time texts use primaryTint; the shuffle and repeat
        // indicators use inactiveTint.
        if (playImage != null)
        {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Track name
        TextView trackNameView = (TextView)findViewById(R.id.track_title);
        if (trackNameView != null)
        {
            trackNameView.setTextColor(primaryTint);
        }

        // Current time text
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryTint);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode-specific tint when they run.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Locate the ad container.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatch is by view id, so the same handler serves every control button.
        if (view == null) return;
        switch (view.getId())
        {
            // Play hands over this playlist and plays its current index; without a bound service
            // the tap does nothing.
            case R.id.play:
                if (audioService != null)
                {
                    // Resume is not cleared here, unlike playTrack; only resumePosition is reset.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    String category = getEventName();
                    String action = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // While this playlist is playing, the service moves to the previous track; otherwise
            // only the selection in the playlist moves and nothing starts playing.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // The list is rebound so the new selection shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as previous: service action while playing this playlist, otherwise a
                // manual move of the selection.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks this as a user-requested move for Playlist.next.
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // The toggle reads the saved mode, so it flips whatever the preferences say even if no
            // playlist is loaded.
            case R.id.indicator_shuffle:
                // Toggle current shuffle mode of playlist/service.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycle the repeat mode of playlist/service.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater inflater;
        switch (id)
        {
            // Creates the track-info dialog once; its contents are filled in onPrepareDialog on
            // each show.
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear the flag so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Indeterminate progress dialog shown while metadata is fetched.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the pending item, so a
                        // recreated activity does not start the fetch again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Removing the managed dialog means a later showDialog creates a fresh
                            // one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while the info should be showing; each section below is hidden when
                // its text is empty.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the "no title" string.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text together, or
                    // hides all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(
                            R.id.description_heading);
                    lineView = trackInfoView.findViewById(
                            R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog's layout is
                                // done, when the ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the fetch, so every showDialog with
                // this id launches a new request for pendingTrackInfoItem.
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // Live streams ask the stream for its metadata; other tracks read tags from
                    // the asset file or the remote URI.
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream whose URI equals lastBadHtml, or whose URI is null, skips the
                        // request and shows empty stream info.
                        if (isNewBadHtml(audioItem.uri))
                        {
                            // Get the stream's metadata.
                            pendingTrackInfoItem = audioItem;
                            // The listener reports back through the static helpers, which post the
                            // result to the main thread.
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new Audio579576StreamInfoListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        // Empty info still shows the dialog with the item's title and description.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    // One callback serves both the asset path and the remote path below.
                    MetadataCallback infoCallback = new Audio579576MetadataCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        // Assets are read through a file descriptor from the APK's assets.
                        ArtworkInfoTask artworkInfoTask = new ArtworkInfoTask(infoCallback);
                        trackInfoTask = artworkInfoTask;
                        try
                        {
                            // Assets of a playlist with a folder are stored in that folder. A
                            // playlist that is still loading has no folder yet.
                            String trackUri = audioItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = ((folderName != null) && !"".equals(folderName)) ?
                                    folderName + "/" + trackUri : trackUri;
                            artworkInfoTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex)
                        {
                            // A missing asset clears the pending state and still shows the basic
                            // info through the fallback runnable.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio579576NoMetadataFallback(this, audioItem));
                            }
                        }
                        return;
                    }

                    // Items that are neither live streams nor assets have their metadata read from
                    // the URI.
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoCallback);
                    trackInfoTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Without a pending item, the failure runnable is posted instead of starting a
                // task.
                if (mainHandler != null)
                {
                    mainHandler.post(new Audio579576TrackInfoFailure(this));
                }
                break;
        }
    }


    /**
     * Returns a String describing the specified track for sharing with
     * other applications.
     *
     * @param audioItem		item to describe
     * @return text that describes the track
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        // Always ends wrapped in the listening_to string, so even a null item yields that text
        // with an empty track part.
        String text = "";
        if (audioItem != null)
        {
            text = audioItem.title;
            // Without a title the URI is used as the description, and album, artist and stream URI
            // are not added.
            if ((text == null) || (text.length() == 0))
            {
                text = "";
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
            else
            {
                // Separate items by commas.
                final String SEPARATOR = ", ";

                // Add the album, artist, and album artist if present.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String albumArtist = audioItem.albumArtist;
                // Each detail counts only when non-null and non-empty.
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null) && (albumArtist.length() > 0);
                // Example: title "Song", no album, artist "B", album artist "C" gives "Song (B, C)". The
                // parentheses appear only when at least one detail is present.
                if (hasAlbum || hasArtist || hasAlbumArtist)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += SEPARATOR + artist;
                        }
                        if (hasAlbumArtist)
                        {
                            text += SEPARATOR + albumArtist;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbumArtist)
                        {
                            text += SEPARATOR + albumArtist;
                        }
                    }
                    else if (hasAlbumArtist)
                    {
                        text += albumArtist;
                    }
                    text += ")";
                }

                // The URI is added only when isStream() is true, separated by a space.
                if (audioItem.isStream())
                {
                    // Example: title "Song" with a stream URI U and no details gives "Song U"
                    // before wrapping.
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }

        // The track description is the argument of the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the current dialog states.
     *
     * @param	outState	the Bundle object to put the state info into
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The base class saves the view hierarchy first; the fields below are added on top.
        super.onSaveInstanceState(outState);

        // A pending item makes onCreate treat the info fetch as in progress after recreation.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(SAVE_PENDING_TRACK_INFO_ITEM,
                    pendingTrackInfoItem);
        }

        // Saved even when null; onCreate reads it back with getString.
        outState.putString(SAVE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the Bundle
        // has no offset and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The dialog's texts are saved so onPrepareDialog can fill a recreated dialog without
        // fetching again.
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Keep track of the state of the loading progress.
        outState.putBoolean(SAVE_START_PROGRESS, refreshInProgress);
        // Saved together with refreshInProgress and playlistExpandable so onCreate can rebuild the
        // menu and refresh state.
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_IS_EXPANDABLE, playlistExpandable);
        // onCreate restores this through setTrackTitleText.
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Restores the dialog states after the activity is recreated.
     *
     * @param	savedInstanceState	the Bundle object with the state info
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Returning from the write-settings screen, the sound is set only if permission is
                // now granted and a request is still pending.
                boolean canSet = canWriteSystemSettings();
                if (canSet)
                {
                    // Retry the sound assignment.
                    boolean needSet = pendingPermissionType != -1 && pendingTrackIndex != -1;
                    if (needSet)
                    {
                        // Continues with the storage permission step for the remembered sound type
                        // and track.
                        requestSoundPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Reset pending values.
                    pendingPermissionType = -1;
                    // Denial drops the pending request.
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onRestart()
    {
        // Only expandable playlists are reloaded on restart, based on the manager's saved status.
        super.onRestart();

        // Expand or reload an expandable playlist depending on its saved status.
        if (playlistExpandable)
        {
            // Refreshes the ads when returning to an expandable playlist.
            AdHelper.refresh();
            // EXPANDED means the playlist is rebuilt by expansion, SAVED means it is loaded from
            // the file; any other status leaves the current playlist.
            PlaylistStatus status = Audio579576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Uses the same maximum age as onCreate's normal load.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and current track each time the activity leaves the foreground.
        savePlaybackState();

        // Reset the configuration changing flag.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change before the base class hands over its instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onStart()
    {
        // Each start reads the player type, binds the services if needed, registers the receivers
        // and refreshes the controls.
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if ((!serviceBound) && (!bindRequested))
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // The START action and player-type extra travel on the bind intent.
            Intent serviceIntent = new Intent(
                    "com.velnevio.musikindieindonesia.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; its flag cacheBound is only set
            // once it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register receivers to get broadcasts from the audio service and other
        // components that do work for the activity.
        if (audioReceiver == null)
        {
            // Service broadcasts covered: state, now-playing text, position, track change and
            // error.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.velnevio.musikindieindonesia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.velnevio.musikindieindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.velnevio.musikindieindonesia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.velnevio.musikindieindonesia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                    "com.velnevio.musikindieindonesia.broadcast.ERROR");
            // The default category is added to each filter.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Registration goes through the local manager created in onCreate.
                localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        // Ringtone service replies: success or error.
        if (ringtoneReceiver == null)
        {
            IntentFilter soundServiceFilter = new IntentFilter(
                    "com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_SET");
            soundServiceFilter.addAction(
                    "com.velnevio.musikindieindonesia.SetRingtoneService.ERROR");
            soundServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, soundServiceFilter);
            }
        }

        // Playlist manager replies: loaded, not loaded, saved, expanded, and error.
        if (playlistReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Shows the idle state right away; onServiceConnected refreshes the controls again when
        // the service arrives.
        updatePlayerControls();
    }


    @Override
    protected void onStop()
    {
        // Undoes onStart in reverse order of importance: saves the playlist, cancels cache work,
        // unbinds, unregisters and drops view references.
        super.onStop();

        // Save an expanded playlist unless the playlist manager is busy with it.
        if (playlistExpandable &&
                !Audio579576_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding.
            savePlaylistToFile();
        }

        // Cancels the cache reconciliation so it stops walking the playlist; its onPostExecute
        // then skips the refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service, also while its bind waits for a connection or after the
        // service disconnected.
        if (bindRequested)
        {
            // Unbinding works also while the connection is still pending, which is why
            // bindRequested rather than serviceBound guards it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is unbound only after it connected.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Release receivers.
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and nulled, so onStart registers a new one next time.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null the track information display.
        trackTitleView = null;
        // A null seekBar ends the progressUpdater chain at its next run and makes later lookups
        // find the view again.
        seekBar = null;

        // No refresh animation survives a stop; onCreate or a later refresh restarts it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a metadata fetch still running and drops the pending item and service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Creates and starts a service to set the selected audio item as
     * a device sound (ringtone, notification, alarm).
     *
     * @param index		index of the selected audio item
     * @param type		RingtoneManager sound type
     */
    private void startSetRingtoneService(int index, int type)
    {
        // Make sure the external storage is mounted and available.
        final String state = Environment.getExternalStorageState();
        // Checks run in order: storage, playlist, valid item, not a live stream, and for ringtones
        // a phone; each failure shows a toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do nothing if there is no playlist.
        if (playlist == null)
        {
            // Without a playlist there is nothing to set.
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected list item.
        AudioItem audioItem = playlist.isValidIndex(index) ?
                playlist.getItem(index) : null;
        // An out-of-range index or a null item gives the same "could not get selected item" toast.
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can not be sounds.
        if (audioItem.type.isLiveStream())
        {
            // Live streams are refused with a message naming the sound type.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can only be set on phones.
        if (!isCellularDevice() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            // Only the ringtone type needs a phone; notification and alarm sounds are set on any
            // device.
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start a service to set the file as a sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // replies reach SetRingtoneReceiver.
        intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.velnevio.musikindieindonesia.SetRingtoneService.RINGTONE_TYPE",
                type);
        // startService hands the request to the service.
        startService(intent);
    }


    /**
     * Indicates if the current device is a cellular phone.
     *
     * @return true if this is a cellular phone, false if not
     */
    private boolean isCellularDevice() {
        // A device without a TelephonyManager counts as a phone.
        boolean cellularDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // Any phone type other than PHONE_TYPE_NONE counts as cellular.
            cellularDevice = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }

        return cellularDevice;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code equals the pendingPermissionType set before the request, and the track
        // comes from pendingTrackIndex.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_SOUND:
                // An empty result array, as after an interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes go to the base class, but the pending values are still reset
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values.
        pendingPermissionType = -1;
        // Every permission result ends the pending request, granted or not.
        pendingTrackIndex = -1;
    }
    /**
     * Called when the user taps an item in the context menu.
     *
     * @param item		menu item that was tapped
     * @return true if the item's context menu is handled, false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu puts the track position in the item id, so the id is read as the
        // playlist index.
        final int selectedPosition = item.getItemId();
        // -1 marks an item not created by this menu and goes to the base class.
        if (selectedPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // onCreateItemContextMenu adds groups 1, 2, 3, 4, 6 and 11 to 19 (15 shares 14's handler).
        // Group numbers must match on both sides.
        switch (groupId)
        {
            // Group 6 opens the track-info progress dialog for the tapped item.
            case 6:
                // Track info.
                if (playlist != null)
                {
                    // getItem is called with the index from the menu.
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // onPrepareDialog reads pendingTrackInfoItem and starts the metadata
                        // fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Groups 1 to 3 first ensure write-settings permission, then storage permission,
            // before the sound service runs.
            case 1:
                // Set as ringtone.
                if (ringtoneEnabled)
                {
                    // With write-settings allowed the storage step starts at once; otherwise a
                    // dialog first sends the user to the settings screen.
                    if (canWriteSystemSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_RINGTONE_SOUND, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_SOUND, selectedPosition);
                    }
                }
                return true;

            case 2:
                // Set as notification sound.
                if (notificationEnabled)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_NOTIFICATION_SOUND, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selectedPosition);
                    }
                }
                return true;

            case 3:
                // Set as alarm sound.
                if (alarmEnabled)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSoundPermissionAndSet(REQUEST_ALARM_SOUND, selectedPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selectedPosition);
                    }
                }
                return true;

            // Shares the tapped track's description, not the track currently playing.
            case 4:
                // Share the track.
                if (shareContextEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null)
                        {
                            // describeNowPlaying always wraps its text in listening_to.
                            String text = describeNowPlaying(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        ResourceNames.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Download-and-play: queues the download with a PendingIntent that starts playback of
            // this track when the download is done.
            case 11:
                // Download the track and play it when the download is done.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per call keeps this PendingIntent distinct from
                        // earlier ones, since PendingIntents that differ only in extras would
                        // otherwise be treated as the same.
                        int requestCode = IdGenerator.next();
                        // The playlist id travels in the intent, so playback targets this playlist
                        // even if the service is then playing another.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Targets AudioService with the PLAY action and this track's index.
                        Intent playIntent = new Intent(
                                "com.velnevio.musikindieindonesia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, selectedPosition);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The manager's action prefix goes along with the play request.
                        playIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio579576_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.velnevio.musikindieindonesia.extra.TITLE",
                                    title);
                        }

                        // Let the service reload the playlist before playing.
                        Intent loadIntent = Audio579576_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        // Carries a load request for the saved playlist file as its own
                        // PendingIntent, with its own fresh request code.
                        playIntent.putExtra("com.velnevio.musikindieindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // Shows an error and stops if no PendingIntent could be created.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service directly when available, otherwise starts
                        // it with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.velnevio.musikindieindonesia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }

                        String category = getEventName();
                        String action = getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only: same item checks as group 11, but without autoplay.
            case 12:
                // Download the track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Bound service first; otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.velnevio.musikindieindonesia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.velnevio.musikindieindonesia.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Removing from the queue needs the bound cache service; there is no intent fallback.
            case 13:
                // Remove the track from the download queue.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the tapped track through playTrack.
            case 14:
            case 15:
                playTrack(selectedPosition);

                String category = getEventName();
                String action = getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the tapped row is
            // its current track.
            case 16:
                // Pause the current track.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedPosition))
                {
                    // Clears the resume position and flag before pausing.
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop the current track.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedPosition))
                {
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return true;

            // Restart: the current track of this playlist is rewound, while any other track only
            // has its saved cache progress reset.
            case 18:
                // Restart the track from the beginning.
                if ((audioService != null) && (playlist != null))
                {
                    // The list is rebound only when something was reset.
                    boolean refreshView = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResume(false);
                        // Rewinds the playing track to the start.
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            // The cache progress is keyed by the playlist's key for that index.
                            cacheService.setProgress(playlist.getKey(selectedPosition), 0);
                        }
                        refreshView = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getKey(selectedPosition), 0);
                        refreshView = true;
                    }

                    if (refreshView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file through the bound service or, when unbound, with a DELETE
            // intent.
            case 19:
                // Delete the cached file of the track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.velnevio.musikindieindonesia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velnevio.musikindieindonesia.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid index or missing playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            // The item id of every entry is the position and the group selects the action in
            // onContextItemSelected; both sides must use the same group numbers.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // A missing item gets the generic menu title and no track-info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on phones, the same condition startSetRingtoneService
            // enforces.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // The download entries only where the download handlers act: remote files, not live streams.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_remove_from_queue);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Play, pause, stop and restart are added for every valid position; their handlers
            // decide whether they apply.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }


    /**
     * Handles the write-settings dialog: OK opens the system screen, any other button or
     * cancelling drops the pending request.
     */
    private class WriteSystemSettingsPermissionDialogListener
            implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private WriteSystemSettingsPermissionDialogListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int itemIndex) {
            switch (itemIndex) {
                case DialogInterface.BUTTON_POSITIVE: // OK
                    // Opens the system screen where the user can let this package write settings;
                    // the outcome returns to onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI takes the user straight to this app's entry.
                    intent.setData(Uri.parse("package:com.velnevio.musikindieindonesia"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                // The negative button and any other value fall through to the same reset.
                default:
                    // Reset pending values.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Reset pending values.
            pendingPermissionType = -1;
            // Dismissing the dialog also drops the pending request.
            pendingTrackIndex = -1;
        }
    }


    /**
     * Indicates if the app may change system settings.
     *
     * @return true if settings can be changed, false if not
     */
    private boolean canWriteSystemSettings() {
        // Below API 23 (M) the permission is granted at install time, so only newer systems ask
        // Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Asks the user to allow changing system settings.
     *
     * @param soundType		request code of the sound type
     * @param trackIndex	index of the user-selected audio track
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        // Store the pending values for setting the sound if permission is granted.
        pendingPermissionType = soundType;
        // Remembered so onActivityResult can continue the request after the settings screen.
        pendingTrackIndex = trackIndex;

        // Show a dialog to ask the user for permissions.
        WriteSystemSettingsPermissionDialogListener listener =
                new WriteSystemSettingsPermissionDialogListener();
        // The same listener object handles the buttons and cancellation.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, listener);
    }

    /**
     * Shows a dialog asking for a permission.
     *
     * @param message			message text
     * @param okListener		listener for clicks on the dialog buttons
     * @param cancelListener	listener for cancelling the dialog
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by the button value.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gets the name of a type of sound.
     *
     * @param ringtoneType RingtoneManager sound type
     * @return name of the sound type
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRid = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameRid);
    }

    /**
     * Obtains the storage permission and sets the sound if it is granted.
     *
     * @param soundType		request code of the sound type
     * @param trackIndex	index of the user-selected audio track
     */
    private void requestSoundPermissionAndSet(int soundType, int trackIndex) {
        // Setting a sound needs write access to external storage in addition to write-settings
        // permission.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Store the pending values for setting the sound if permission is granted.
        pendingPermissionType = soundType;
        // Stored before any dialog or request, since the results arrive in callbacks that read
        // these fields.
        pendingTrackIndex = trackIndex;

        // Without the permission, either an explanation dialog or a direct request follows; with
        // it, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // If previously denied, show an explanation first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Shown when the user denied before; OK then sends the request with
                // pendingPermissionType as request code.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int itemIndex) {
                                switch (itemIndex) {
                                    case DialogInterface.BUTTON_POSITIVE: // OK
                                        // The request code is the stored sound type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio579576.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending values.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset pending values.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with soundType as its request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
            }
        } else {
            // Permission was already granted.
            switch (soundType) {
                // Maps the request code back to the RingtoneManager type; other values set
                // nothing.
                case REQUEST_RINGTONE_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending values.
            pendingPermissionType = -1;
            // The request is done once the service was started.
            pendingTrackIndex = -1;
        }
    }


    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     *
     * @param newPlaylist	the loaded playlist
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Called with the newly loaded or expanded playlist to carry the service's current track
        // over and then give the service the new object.
        if ((audioService != null) && (newPlaylist != null))
        {
            // A service with no playlist just receives the new one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetFlags();
                // Both callers assign the new playlist to the playlist field before calling, so
                // this compares the service's playlist with the new one. When sameAs reports a
                // match, the index search below is skipped.
                if (!servicePlaylist.sameAs(playlist))
                {
                    // A service playing a different playlist is left untouched and not given the
                    // new one.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        // Returns before setPlaylist, so the service keeps its own playlist.
                        return;
                    }

                    // First try the service's current index, then search for its current item
                    // by full matching and then by URI.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item at that index is still the
                    // service's current item; otherwise the current item is looked up.
                    if ((currentTrack == -1) || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null)
                        {
                            // Looks for the current item in the new playlist, first by item, then
                            // by URI; for example an item whose details changed but whose URI
                            // stayed the same is found by the second search.
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOf(currentTrackItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The resume position is reset after each handover.
            audioService.resumePosition = 0;
        }
    }


    /**
     * Handles responses of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Installs playlists produced by the manager and reacts to its errors.
            String action = intent.getAction();

            if ("com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Only hand the playlist to the service if it has none or has this one.
                boolean playAfterUpdate =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // playAfterUpdate above is computed before playlist is replaced, so it compares
                // the service's playlist with the previous one.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands the result over through its static field, the same channel
                // savePlaylistToFile uses in the other direction.
                Playlist newPlaylist = Audio579576_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // The saved modes replace whatever the loaded playlist carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before refreshAdapter, so the adapter and any autoplay see the
                    // service's current track.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded playlist back to the file.
                    savePlaylistToFile();

                    // Repeats the handover for the case where the service had no playlist or the
                    // previous one.
                    if (playAfterUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Refreshes controls for the new playlist and starts the blink if the service
                    // is paused on it.
                    updatePlayerControls();

                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A failed or expired load falls back to expanding from the resources.
                expandPlaylist();
            }
            else if ("com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Only hand the playlist to the service if it has none or has this one.
                boolean playAfterUpdate =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Same handling as a load, but without saving; the expand request itself asked the
                // manager to save.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio579576_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playAfterUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if (!"com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for any
                // other text.
                String error = intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // Only an expansion error stops the refresh animation; load and save errors
                    // change nothing here.
                    PlaylistStatus cause = PlaylistStatus.valueOf(error);
                    switch (cause)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Has the playlist manager save the current playlist.
     *
     */
    private void savePlaylistToFile()
    {
        // Asks the manager to write the current playlist to the shared file.
        Intent intent = new Intent(
                "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.action.SAVE",
                null, this, Audio579576_PlaylistManager.class);
        // The same file name that loadPlaylist reads.
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        // Set the static playlist so the playlist service can retrieve it.
        Audio579576_PlaylistManager.setLoadedPlaylist(playlist);

        // The manager reads the playlist from its static field, so that field must be set before
        // this call.
        startService(intent);
    }

    /**
     * Starts the animation of the refresh menu item.
     *
     */
    private void startRefreshAnimation()
    {
        // With the menu item present the animation starts and the pending flag is cleared;
        // otherwise only the flag is set for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            // Expanding the action view shows the item's animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            // If the menu hasn't been initialized, set a flag to show the animation
            // when it is ready.
            refreshInProgress = true;
        }
    }

    /**
     * Stops the animation of the refresh menu item.
     *
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu, so a pending animation is not started later.
        refreshInProgress = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this,
                "material");
    }

    /**
     * Shows the track info dialog with the given stream info.
     */
    private class StreamInfoCallback
    {
        /**
         * Item whose dialog the info belongs to, fixed at construction.
         */
        private final AudioItem audioItem;

        private StreamInfoCallback(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        /**
         * showTrackInfo posts to the main thread, so this may be called from a background thread.
         */
        public void onInfoReady(ShoutcastInfo info)
        {
            showTrackInfo(audioItem, info);
        }
    }

    /**
     * Shows the track info dialog with the info read from a track file.
     */
    private class InfoCallback
    {
        private final AudioItem audioItem;

        private InfoCallback(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        /**
         * Same forwarding as StreamInfoCallback.
         */
        public void onInfoReady(ShoutcastInfo info)
        {
            showTrackInfo(audioItem, info);
        }
    }

    /**
     * Shows the basic track info when the track file could not be opened.
     */
    private class ArtworkFailureRunnable
            implements Runnable
    {
        /**
         * Item whose basic info is shown.
         */
        private final AudioItem audioItem;

        private ArtworkFailureRunnable(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            // Empty info fills the dialog with only the item's title and description.
            showTrackInfo(audioItem, ShoutcastInfo.empty());
        }
    }

    private class DismissInfoRunnable
            implements Runnable
    {
        /**
         * Held as an AndromoActivity; only removeDialog is called on it.
         */
        private AndromoActivity activity;

        private DismissInfoRunnable(Audio579576 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Removes the progress dialog.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Stores the info of a track for the track info dialog.
     *
     * @param audioItem		item that is being displayed
     * @param info			stream info, or the empty info if there is none
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        // Fills the dialog fields; only stream info adds the online status, listener counts and
        // bitrate.
        String shoutcastText;
        // The shared empty instance is recognised by identity, so only a real info object adds
        // stream details.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            // Uses the platform line separator between lines.
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line; for example
            // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    (audioItem.title + newLine + newLine + info.getSongTitle()) :
                    audioItem.title;
            // A nonzero streamStatus counts as online. The listener counts and the bitrate are
            // formatted into the string resources as they are.
            shoutcastText = getString(info.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without stream info only the item's title is shown.
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description section shows the item's description when it has one.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the info for a track.
     *
     * @param audioItem		item that is being displayed
     * @param info			stream info to show
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo info)
    {
        // Clears the pending state at once, so a save before the posted runnable runs does not
        // restart the fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            // Posted to the main thread because callers can run on background threads.
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, info);
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Static helpers called by the top-level track-info classes Audio579576StreamInfoListener,
    // Audio579576MetadataCallback, Audio579576NoMetadataFallback and Audio579576TrackInfoFailure.
    static void showTrackInfo(Audio579576 activity, AudioItem item, ShoutcastInfo info) {
        // Entry point for the track-info classes; posts to the main thread through the instance
        // method.
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the running task and pending item without showing anything.
     */
    static void clearPendingState(Audio579576 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved dialog scroll offset.
     */
    static void resetTrackInfoScroll(Audio579576 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void updateTrackInfoLayout(Audio579576 activity) {
    }
    /**
     * Checks if a URI differs from the last one whose HTML was bad.
     *
     * @param	uri		URI to check
     * @return	true if the URI doesn't match the last bad one, false if it does.
     */
    private boolean isNewBadHtml(String uri)
    {
        // A null URI counts as not new; for example lastBadHtml "U" makes "U" return false and "V"
        // return true.
        return (uri != null) &&
                !uri.equals(lastBadHtml);
    }

    /**
     * Checks if a cached file exists.
     *
     * @param	fileName	name of the cached file
     * @return	true if the file exists, false if not
     */
    private boolean cacheFileExists(String fileName)
    {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the service's path for that name must exist.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every field read in the background goes through
         * it.
         */
        Audio579576 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread but reads the activity's playlist, services and field
            // values directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Both network states are read once at the start and used for every item.
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                boolean mobileConnected = ConnectivityUtils.isMobileConnected();
                // With the audio service connected, playback states are reconciled too; without it
                // only the download flags are checked.
                if (activity.audioService != null)
                {
                    // The playlist is compared once, so a change of playback during the loop is
                    // not seen.
                    boolean playingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() stands in as the current item, and
                    // the current-item branch below is skipped anyway.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early when the task is cancelled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            // Compares each item with the service's current item.
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            // Only items already known to the cache are reconciled; others are
                            // only checked for the playing state below.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or while Wi-Fi
                                // is not connected, loses the downloaded flag.
                                if (cacheItem.downloaded)
                                {
                                    if (!(wifiConnected && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Status DOWNLOADED without the flag becomes a downloaded
                                    // entry when Wi-Fi is on and the file exists, otherwise it
                                    // drops back to NONE.
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Reads the status from the cache entry fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-stream items start downloading only while
                                // mobile data is connected.
                                if (mobileConnected && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) &&
                                        (!playingThisPlaylist || !isCurrentItem))
                                {
                                    // A playing or streaming mark on a track that is not the
                                    // current one of this playlist becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist gets its status set from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    newStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    // Neither playing nor paused leaves the status as it is and
                                    // moves to the next item.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                // Each write counts as a change, so the list is rebound
                                // afterwards.
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked against
                    // Wi-Fi and file existence.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        // A valid download is skipped without marking a change.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Entries neither downloaded nor marked DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The result says whether any cache entry changed, which decides the list refresh.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and rebinds the rows only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
