/*
 * Drives one MediaPlayer at a time through start, then Preparing, then onPrepared, which gives
 * Playing or Paused. From there, completion moves the playlist on and errors go through fail to
 * Stopped. setState is the single place the state changes: it copies the state onto the playlist,
 * broadcasts STATE_CHANGED and redraws the notification. A PLAY for a playlist the service does
 * not hold is kept in pendingPlay while its load intent is sent. The static hooks then post back
 * onto the main-looper handler to run that PLAY, so all player and state work happens on the main
 * thread.
 */
package com.velnevio.musikindieindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// The playback service the audio screens share: started with the PLAY/PAUSE/STOP/PREVIOUS/NEXT intents and
// bound for its getters. It plays the current playlist with a MediaPlayer (bundled assets, remote files and
// live streams), goes on by the playlist's repeat and shuffle modes, reports by local broadcast, and runs in
// the foreground with a notification that opens the playlist's screen while it plays.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    // The names are persisted under the pref "playerState" and sent as the STATE extra.
    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.velnevio.musikindieindonesia.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.velnevio.musikindieindonesia.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.velnevio.musikindieindonesia.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";

    // The running service, for the static hooks the playlist managers call.
    private static volatile AudioService instance;

    // Where the next track starts, in ms, when resuming is allowed.
    int resumePosition;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * A new player is made for each track and set to null when released. Each listener compares
     * its player with this field, so late callbacks from a released player are ignored.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Used only while no playlist is set. Otherwise the playlist's own mode applies.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A PLAY of an already current track continues it; setResume(false) makes the next PLAY start afresh.
    private boolean resume = true;
    /**
     * The offset onPrepared seeks to before starting. Zero or less starts from the beginning.
     */
    private int startPosition;
    // PAUSE came while the track was still preparing.
    private boolean pauseWhenPrepared;
    /**
     * Tracks whether startForeground is in effect, so stopping calls stopForeground only when
     * needed.
     */
    private boolean foreground;
    // A PLAY that waits for its playlist to be loaded by the playlist manager.
    private Intent pendingPlay;
    /**
     * Lets a pending PLAY ask for its reload at most once.
     */
    private boolean pendingReloaded;
    // The current remote file plays from its copy in the download cache.
    private boolean playingCached;

    // Called on the manager's worker thread when a saved playlist has been loaded.
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once into a local, so the check and the post use the same
        // service even if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    // Called on the manager's worker thread with a playlist that was expanded (and is being saved): a
    // PLAY waiting for it asks for the saved playlist once more.
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.reloadPending(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The hooks post here, so playPending and reloadPending run on the main thread with the
        // other state changes.
        handler = new Handler(Looper.getMainLooper());
        // It is assigned after handler, so a hook that sees instance also sees its handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and unknown actions fall through and do nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its index first, and changeTrack then reads the new current
                // item.
                playlist.previous();
                changeTrack();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                changeTrack();
            }
        }
        // If the process is killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance that has already
        // registered stays in place.
        if (instance == this) {
            instance = null;
        }
        // Drops hook runnables that are still queued, so they never run on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes the service's current state, which setState then keeps in
            // step.
            playlist.state = state;
        }
    }

    void setResume(boolean resume) {
        this.resume = resume;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    // -1 when nothing is prepared.
    int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    // -1 when nothing is prepared, and for a live stream.
    int getDuration() {
        // For example, a prepared STREAM track still gives -1.
        return isPrepared() && !currentItem.type.isLiveStream() ? mediaPlayer.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    // Playing from the network rather than from a bundled file or a cached copy.
    boolean isStreaming() {
        return isPrepared() && currentItem.isStream() && !playingCached;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A missing or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void seekTo(int position) {
        // Seeks are ignored while Preparing or Stopped. The result arrives as POSITION_CHANGED
        // from onSeekComplete.
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Only the current playlist is changed, and setPlaylist does not copy this mode onto a
            // later playlist.
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        if (startPosition > 0) {
            // The seek comes before start, so a resumed track begins at its saved offset.
            player.seekTo(startPosition);
        }
        if (pauseWhenPrepared) {
            // The player is left unstarted. A later PLAY of the same track continues it through
            // the Paused branch of play.
            setState(State.Paused);
            return;
        }
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer || playlist == null) {
            return;
        }
        // The COMPLETION trigger lets the playlist apply repeat and shuffle. A null item means the
        // list has ended, so playback stops.
        playlist.next(Playlist.Trigger.COMPLETION);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        }
        else {
            start(item, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (player == mediaPlayer) {
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition());
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, with playlist "a" held, a PLAY for "b" that carries a load intent waits.
        // With no id, a load intent always causes a load.
        if (loadIntent != null && (playlist == null || playlistId == null || !playlistId.equals(playlist.id))) {
            // The playlist this PLAY means is not here: load it and play once it is loaded.
            pendingPlay = intent;
            pendingReloaded = false;
            sendPending(loadIntent);
            return;
        }
        // A PLAY of its own replaces a PLAY that waits for its playlist.
        pendingPlay = null;
        if (playlist == null) {
            return;
        }
        int index = trackIndex(playlist, intent);
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current index, then to the first.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playlist.getFirstIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Continuing needs resume to be allowed, a player that is not stopped, and the same track
        // (the same uri, type and title).
        boolean continuing = resume && state != State.Stopped && item.isSameTrack(currentItem);
        int position = resume ? resumePosition : 0;
        // Reset right away, so setResume(false) only affects this one PLAY.
        resume = true;
        playlist.setCurrentIndex(index);
        if (!continuing) {
            start(item, position);
        }
        else if (state == State.Paused) {
            mediaPlayer.start();
            setState(State.Playing);
        }
        else {
            // A continued track that is Preparing or Playing only drops a pending pause. A Playing
            // track is left as it is.
            pauseWhenPrepared = false;
        }
    }

    // The TRACK_INDEX of a PLAY; when its TITLE names another track, the track of that title.
    private static int trackIndex(Playlist playlist, Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem item = playlist.getItem(index);
        // For example, if TRACK_INDEX 2 has title "B" and TITLE is "C" at index 4, the result is
        // 4. If no title matches, it stays 2. An invalid index ignores TITLE.
        if (title != null && item != null && !title.equals(item.title)) {
            for (int i = 0; i < playlist.size(); i++) {
                // With duplicate titles, the first match wins.
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private void playPending(Playlist loaded) {
        Intent intent = pendingPlay;
        // Loads of other playlists are ignored, and the PLAY keeps waiting.
        if (intent != null && loaded.id != null && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingPlay = null;
            setPlaylist(loaded);
            // A fresh playlist starts its track at 0, not at resumePosition.
            resume = false;
            // Without this removal, the repeated play call would see a load intent again and could
            // go back into loading.
            intent.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            play(intent);
        }
    }

    private void reloadPending(Playlist expanded) {
        Intent intent = pendingPlay;
        if (intent != null && !pendingReloaded && expanded.id != null && expanded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingReloaded = true;
            sendPending(intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
        }
    }

    private void sendPending(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the waiting PLAY, so it never runs.
            pendingPlay = null;
        }
    }

    // After PREVIOUS or NEXT: a stopped service only moves on, otherwise the new track plays.
    private void changeTrack() {
        AudioItem item = playlist.getCurrentItem();
        // When stopped, only the selection changes. The broadcast lets the screens show the new
        // track without playing it.
        if (state == State.Stopped || item == null) {
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        }
        else {
            start(item, 0);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            // A PAUSE while Paused or Stopped does nothing.
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // Dropping the waiting PLAY keeps a load that finishes later from starting playback.
        pendingPlay = null;
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started service. Bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void fail() {
        // The message is built before the release, while the failing track's text is still
        // current.
        String message = getString(R.string.audio_service_unable_to_play, getNowPlayingText());
        releasePlayer();
        // Stopped first: the screens blank the title on Stopped, and then show the error text.
        setState(State.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    private void start(AudioItem item, int position) {
        releasePlayer();
        currentItem = item;
        startPosition = position;
        pauseWhenPrepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Preparing is broadcast before TRACK_CHANGED and the new text, so the receivers see a
        // track that is loading.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent textIntent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                // folder gives "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only REMOTE items marked cached in "audio_cache.dat" get a cache path.
                String path = item.isCacheable() && cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                // The cached copy is used only if its file exists. Otherwise the item's network
                // uri is played.
                playingCached = new File(path).exists();
                mediaPlayer.setDataSource(playingCached ? path : item.uri);
            }
            // The player prepares in the background, and onPrepared or onError arrives later on
            // the main thread.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure while opening or setting the source is reported like a playback error:
            // ERROR, Stopped and stopSelf.
            fail();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // In the foreground while playing; paused keeps the notification without the foreground; stopped removes it.
    private void updateNotification() {
        if (state == State.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            // A paused track's notification was posted on its own; it goes as well.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
            return;
        }
        Notification notification = buildNotification();
        if (state == State.Paused) {
            // Leaving the foreground keeps the notification. It is posted again as not ongoing, so
            // the user can swipe it away.
            stopForeground(false);
            foreground = false;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(R.id.audio_playback_notification, notification);
        }
        else {
            // Each Preparing or Playing update posts the notification again with the current title
            // and icon.
            startForeground(R.id.audio_playback_notification, notification);
            foreground = true;
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id updates that channel rather than adding
            // another.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != State.Paused)
                .setOnlyAlertOnce(true);
        // Without an activity class name, tapping the notification opens nothing.
        String className = playlist != null ? playlist.activityClassName : null;
        if (className != null) {
            Intent intent = new Intent();
            intent.setClassName(this, className);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
