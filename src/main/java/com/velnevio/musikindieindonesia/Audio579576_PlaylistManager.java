/*
 * Runs playlist jobs one at a time on a background worker, with three jobs: loading a playlist
 * file, expanding the loaded playlist from string-array resources, and saving a playlist to a
 * file. Each step records a status in a field and in private shared preferences, so other
 * components can poll it through the static helpers, and it reports results as local broadcasts.
 * LOAD fills a static playlist slot that EXPAND and SAVE later read, so a load must succeed before
 * either of those can work. CANCEL intents are handled at once on the main thread, where they set
 * a flag and signal the current loader or expander. The worker checks these after each long step.
 */
package com.velnevio.musikindieindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579576_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance and stays readable through the accessors when no
     * request is running. It is set only after a fresh load or a successful expansion.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the main thread reads it in onDestroy while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set it holds for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and every save, so a cancel reaches whichever of those operations
     * was started last.
     */
    private volatile Playlist.Loader fileStore;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;


    public Audio579576_PlaylistManager() {
        super("Audio579576_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works even when no service instance is alive. It returns
     * UNKNOWN when the key has never been written. Enum valueOf throws if the stored string is not
     * a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences aPrefs = context.getSharedPreferences(
                "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager", Context.MODE_PRIVATE);
        if (aPrefs != null) {
            if (aPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(aPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx,
                Audio579576_PlaylistManager.class);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers see only the last committed status. After a cancel the status stays on a
     * CANCELLED value, which matches none of them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker. The intent is still passed to super and
     * queued, but onHandleIntent matches no action for it and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    // Marks the loader's current load or save as cancelled. The worker notices
                    // this through isCancelled after load returns.
                    fileStore.storeAction = Playlist.Loader.StoreAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expander still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a file being written can finish. Loads are
        // cancelled, and so are expansions in every status.
        if (status != PlaylistStatus.SAVING) {
            if ((fileStore != null) && (fileStore.isLoading() || fileStore.isSaving())) {
                fileStore.storeAction = Playlist.Loader.StoreAction.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                // The default is 24 hours (86,400,000 ms). It applies only to intents built
                // without this extra, because createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(
                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // loadPlaylist returns null both on cancellation and on failure, so
                    // cancellation is checked first. Otherwise a cancelled load would be reported
                    // as PLAYLIST_NOT_LOADED with status LOADING.
                    if (cancelled || ((fileStore != null) && fileStore.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The static slot is filled before the broadcast goes out, so
                                // receivers calling getLoadedPlaylist already see the new
                                // playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcastIntent.putExtra(
                                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            // If load() was cancelled or failed without throwing, the status is
                            // still LOADING.
                            broadcastIntent.putExtra(
                                    "com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as an error without touching any
                    // file. broadcastError leaves out the filename extra when it is null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when the extra is absent. Every id must name a
                    // string-array resource for the expansion to work.
                    int filesResId = intent.getIntExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING after the expansion is broadcast.
                    boolean autosave = (!"".equals(filename)) && intent.getBooleanExtra(
                            "com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist expanded;
                    // A cancel that arrived before this request started stops the work before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expanded = expandPlaylist(filesResId,
                                titlesResId, descriptionsResId, trackTypesResId, playlist);
                    }
                    // Cancellation wins over whatever expandPlaylist returned, so a cancelled run
                    // is never published.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the static slot is
                        // replaced and before receivers hear of it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(
                                    "com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist already stored by LOAD. Without one, the error
                    // carries neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. A null loaded playlist or a missing filename
                // turns into ERROR_SAVING there.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(
                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough. Every other path returns null, and the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancel or a non-throwing failure the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStore = new Playlist.Loader();
        if (fileStore != null) {
            try {
                // The clock is read before load(), so the time spent loading is not counted in the
                // file's age.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // Example: with currentTime 1,000,000, a timestamp of 900,000 and maxAge
                    // 86,400,000, fileAge is 100,000 and the playlist is accepted. A timestamp
                    // later than the clock gives a negative age, which counts as STALE unless the
                    // check is turned off.
                    long fileAge = currentTime - fileStore.timestamp;
                    // A non-positive max age disables the staleness check
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = fileStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here on the worker thread, before
                        // onHandleIntent stores the playlist in the static slot.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is reported as NOT_FOUND and not as a generic load error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns null only when no playlist is given. Otherwise the result is the built playlist,
     * which keeps the source playlist's id and name through the Expander constructor.
     */
    private Playlist expandPlaylist(int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId, Playlist playlist) {
        Resources res;
        if (playlist != null) {
            res = getResources();
        } else {
            res = null;
        }
        if (res == null) {
            return null;
        }
        expander = new Playlist.Expander(playlist.id, playlist.name);
        if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // These fields are copied from the loaded playlist before expand runs, so the
            // expansion builds on the source's base URL, defaults and artwork.
            expander.baseUrl = playlist.baseUrl;
            expander.defaultArtist = playlist.defaultArtist;
            expander.defaultAlbum = playlist.defaultAlbum;
            expander.artworkUrl = playlist.artworkUrl;
            playlist = expander.expand(files, titles,
                    descriptions, trackTypes).build();
        } else {
            playlist = null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both an empty filename and a null one are rejected before a Loader is created, so the
        // current fileStore is left in place.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // fileStore is replaced by a saving Loader, so a CANCEL during the save targets the save,
            // and onDestroy leaves it alone while status is SAVING.
            this.fileStore = new Playlist.Loader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                // SAVED and the SAVED broadcast follow only when save returns without throwing. An
                // IOException leads to ERROR_SAVING instead.
                fileStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is written first, then the value is committed synchronously. This blocks only the
     * worker thread and makes the new status visible to readStatus before the next step or
     * broadcast.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences aPrefs = getSharedPreferences(
                "com.velnevio.musikindieindonesia.Audio579576.PlaylistManager", Context.MODE_PRIVATE);
        if (aPrefs != null) {
            SharedPreferences.Editor aEditor = aPrefs.edit();
            if (aEditor != null) {
                aEditor.putString("STATUS", status.name());
                aEditor.commit();
            }
        }
    }

    /**
     * Every caller in this class calls updateStatus just before this, so the STATUS extra names
     * the failure or cancellation that caused the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", status.name());
        // Null filename and id are left out instead of being sent as null extras, so receivers can
        // check whether each key is present.
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
