package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, which runs on the main thread even while a job is running. Every
 * status change is also written to shared preferences, so the static queries can read it from any
 * context.
 */
public class Audio579466_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    
    public Audio579466_PlaylistManager() {
        super("Audio579466_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check. If the extra were left out, onHandleIntent
     * would apply a one-day default.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.LOAD", null, context, Audio579466_PlaylistManager.class);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null for a stale playlist, a missing file or an I/O error, each with its own status.
     * It also returns null when the loader is cancelled or fails, and then the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load((Context)this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now 10,000, timestamp 4,000, max age 5,000 gives an age of 6,000,
                    // which is STALE. A timestamp after now gives a negative age, which is also
                    // STALE.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (n > 0L && (age < 0L || age > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist((Context)this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation and before currentPlaylist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }
    
    /**
     * Returns UNKNOWN if no status was ever written. A stored name that matches no enum constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in setStatus.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /**
     * This is the preferences name followed by a dot, and every action and broadcast name starts
     * with it.
     */
    public static String getPrefix() {
        return "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio579466_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast.
     * The loader is replaced, so a later cancel targets this save.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String s) {
        if (currentPlaylist == null || s == null || "".equals(s)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.Loader(currentPlaylist);
        if (this.loader == null) {
            return;
        }
        try {
            if (false) {
                throw new IOException();
            }
            this.loader.save((Context)this, s);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", s);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }
    
    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus called right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra carries the current status, so callers set the status before calling this.
     * Null file name or id extras are left out.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio579466_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // This is also true while expanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // This covers SAVING and EXPANDING but not LOADING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance((Context)this);
    }
    
    public void onDestroy() {
        // Loader work is cancelled here unless the status is SAVING; an expander that is running
        // or queued is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.storeAction = Playlist.Loader.StoreAction.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms = 24 × 60 × 60 × 1000, which is one day.
                final long longExtra = intent.getLongExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancelling only sets flags, so this is checked after loading returns. A
                // cancelled load reports CANCELLED_LOADING and keeps the previous currentPlaylist,
                // even if a playlist came back.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        Audio579466_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                    return;
                }
                else {
                    // Receivers use the STATUS extra to tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart. It stays LOADING when the loader failed or was cancelled.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio579466_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String b_3 = currentPlaylist.id;
                // All four resource ids must be given. The default 0 is not a valid resource id,
                // and getStringArray throws for it.
                final int intExtra = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                int booleanExtra = 0;
                // Only an empty file name skips saving. A null name still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(stringExtra2)) {
                    booleanExtra = (intent.getBooleanExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                }
                // A cancel that arrives before expansion starts skips building the playlist.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the id, name and metadata of the current playlist, so
                        // the expanded playlist keeps them.
                        this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(intExtra);
                            final String[] titles = resources.getStringArray(intExtra2);
                            final String[] descriptions = resources.getStringArray(intExtra3);
                            final String[] trackTypes = resources.getStringArray(intExtra4);
                            final Playlist.Expander expander = this.expander;
                            expander.baseUrl = currentPlaylist.baseUrl;
                            expander.defaultArtist = currentPlaylist.defaultArtist;
                            expander.defaultAlbum = currentPlaylist.defaultAlbum;
                            expander.artworkUrl = currentPlaylist.artworkUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, b_3);
                    return;
                }
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, b_3);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which replaces currentPlaylist just
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent intent4 = new Intent();
                    intent4.setAction("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    Audio579466_PlaylistManager.currentPlaylist = playlist;
                    intent4.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(intent4);
                }
                if (booleanExtra != 0) {
                    this.savePlaylist(playlist, stringExtra2);
                }
            }
            else if ("com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever the last successful LOAD or EXPAND left in currentPlaylist.
                this.savePlaylist(Audio579466_PlaylistManager.currentPlaylist, intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancelling is handled in onStartCommand
                "com.velnevio.musikindieindonesia.Audio579466.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // The cancelled flag stays set for the rest of this service instance, so every later LOAD
        // or EXPAND it handles reports cancellation. The CANCEL intent is still queued, and
        // onHandleIntent ignores it.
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
        return super.onStartCommand(intent, n, n2);
    }
}
