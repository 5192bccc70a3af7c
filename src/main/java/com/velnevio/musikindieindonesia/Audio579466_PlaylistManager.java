/*
 * Runs playlist loading, expansion and saving as queued background work, and lets a cancel request
 * take effect at once through onStartCommand. onHandleIntent handles one LOAD, EXPAND or SAVE
 * intent at a time on the IntentService worker thread. Each step sets a status that setStatus
 * keeps in memory and also commits to SharedPreferences, and each outcome is reported as a local
 * broadcast. The static currentPlaylist links the steps: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded result, and SAVE writes it to a file. Other components read
 * progress through the static getStatus, isLoading, isExpanding and isBusy, which read only the
 * stored status.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579466_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it only after a
     * successful result, so a failure leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and
     * PLAYLIST_NOT_LOADED read it for their STATUS extra. onDestroy reads it on the main thread
     * while the worker writes it, which is why it is volatile.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work in progress. Each new LOAD or SAVE replaces it.
     */
    private volatile Playlist.Loader loader;
    /**
     * Keeps the expander of the last EXPAND for the life of this instance, so a later LOAD still
     * checks whether it was cancelled.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset. Once set, any later LOAD or
     * EXPAND in this instance that gets past its input checks ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The name passed to super names the IntentService worker thread. The initial UNKNOWN is kept
     * in memory only and is not written to preferences.
     */
    public Audio579466_PlaylistManager() {
        super("Audio579466_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit.
     * Without that extra, onHandleIntent would use its 86400000 ms default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.LOAD", null, context, Audio579466_PlaylistManager.class);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed. A cancelled or failed load that throws no exception sets
     * no status here, which leaves LOADING for onHandleIntent to deal with.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the age compares the file's timestamp with the
                // moment loading started.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000. With a maximum
                    // of 5,000 the result is STALE; with a maximum of 0 no check is made.
                    final long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                // FileNotFoundException must be caught before its parent IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }
    
    /**
     * Reads the status that setStatus committed and falls back to UNKNOWN when none was stored.
     * valueOf would throw IllegalArgumentException for a stored string that is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * The prefix matches the action, broadcast and preference names. The extra keys use a
     * different prefix that lacks the Audio579466 part.
     */
    public static String getPrefix() {
        return "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio579466_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new Loader, saves it and announces
     * PLAYLIST_SAVED with the filename. An IOException from save becomes ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Storing the saver in this.loader lets a CANCEL from onStartCommand reach it. onDestroy
        // leaves it alone while the status is SAVING.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            if (false) {
                throw new IOException();
            }
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a static getStatus call from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio579466_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Busy means saving or expanding; LOADING alone is not busy.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained here, before any intent is handled, because every
        // result is sent through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // A running load is cancelled only when the status is not SAVING, so a save in progress is
        // left to finish. A running or pending expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.storeAction = Playlist.Loader.StoreAction.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread and handles one intent at a time, in the order they arrived.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that isLoading is true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing; createLoadIntent always sets
                // 0.
                final long maxAgeMillis = intent.getLongExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result. The CANCEL flag, a cancelled loader, or a
                // cancelled expander left from an earlier EXPAND in this instance each give
                // CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes current here, so a later EXPAND or SAVE
                        // works on it.
                        Audio579466_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
                else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING. It is also reached with the
                    // status still LOADING when the loader failed without an exception, and the
                    // STATUS extra tells receivers which case applies.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isLoading, isExpanding and isBusy are all true
                // during expansion.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio579466_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion so that error broadcasts name the playlist
                // that was being expanded.
                final String playlistId = playlist.id;
                // Each of the four ids must name a string array. The default 0 is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                Playlist expanded = null;
                int saveAfterExpanding = 0;
                // A null filename passes this test, so the save flag is still read and
                // savePlaylist later rejects the filename with ERROR_SAVING. An empty filename
                // turns saving off.
                if (!"".equals(filename)) {
                    saveAfterExpanding = (intent.getBooleanExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before expanding so that a
                        // CANCEL arriving in the meantime can cancel it.
                        this.expander = new Playlist.Expander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.Expander expander = this.expander;
                            // The expander gets the current playlist's base URL, default artist,
                            // default album and artwork URL before expand runs.
                            expander.baseUrl = playlist.baseUrl;
                            expander.defaultArtist = playlist.defaultArtist;
                            expander.defaultAlbum = playlist.defaultAlbum;
                            expander.artworkUrl = playlist.artworkUrl;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is checked before the null result, so cancellation is
                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which replaces currentPlaylist just
                // below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio579466_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
                // either PLAYLIST_SAVED or a save error.
                if (saveAfterExpanding != 0) {
                    this.savePlaylist(expanded, filename);
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes the current playlist, as left by the last successful LOAD or EXPAND
                // or by setCurrentPlaylist.
                this.savePlaylist(Audio579466_PlaylistManager.currentPlaylist, intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancelling is handled in onStartCommand
                "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Runs on the main thread as the intent arrives, before it is queued, so a CANCEL takes effect
     * while the worker is busy. It sets the flag, tells the loader and the expander to cancel, and
     * stops the service. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.storeAction = Playlist.Loader.StoreAction.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
