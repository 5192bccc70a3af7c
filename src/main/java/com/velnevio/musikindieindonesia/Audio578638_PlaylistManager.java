/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued LOAD, EXPAND
 * or SAVE intent at a time, while CANCEL is acted on in onStartCommand on the main thread before
 * it is queued. Requests share the static currentPlaylist: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it to a file. Each step records its PlaylistStatus in a field and in
 * SharedPreferences through setStatus, then reports the outcome as a local broadcast; the static
 * getStatus helpers read that stored value from other components. The Loader and Expander in use
 * are kept in volatile fields so onStartCommand and onDestroy can cancel them from the main
 * thread.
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

public class Audio578638_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
   * broadcastError sends its name, so it must be set before an error is broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL and never reset here, so every later LOAD or EXPAND handled by this
   * instance takes its cancelled branch.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance and is visible through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.Loader mPlaylistStore;
  private volatile Playlist.Expander mPlaylistExpander;

  public Audio578638_PlaylistManager()
  {
    super("Audio578638_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets the 86400000 ms (one day) default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.LOAD", null, context, Audio578638_PlaylistManager.class);
    intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store that is saving is left to finish, while a load in progress is cancelled; the
    // expander is cancelled whether running or still pending.
    if ((status != PlaylistStatus.SAVING) && (mPlaylistStore != null) && ((mPlaylistStore.isLoading()) || (mPlaylistStore.isSaving())))
      mPlaylistStore.storeAction = Playlist.Loader.StoreAction.CANCEL;
    if ((mPlaylistExpander != null) && ((mPlaylistExpander.isRunning()) || (mPlaylistExpander.isPending())))
      mPlaylistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Runs before the intent reaches the worker queue, so it can cancel work that onHandleIntent
      // is doing right now; super still queues the CANCEL intent, which onHandleIntent ignores.
      if ("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (mPlaylistStore != null)
          mPlaylistStore.storeAction = Playlist.Loader.StoreAction.CANCEL;
        if (mPlaylistExpander != null)
          mPlaylistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
        // A missing extra means one day; a value of 0 or less disables the age check.
        long maxAgeMillis = intent.getLongExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A result is reported only if none of the three cancel sources fired; otherwise the
          // status becomes CANCELLED_LOADING and an error with the filename is sent.
          if ((!cancelled) && ((mPlaylistStore == null) || (!mPlaylistStore.isCancelled())) && ((mPlaylistExpander == null) || (!mPlaylistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
              // ERROR_LOADING, or left LOADING when the store was cancelled or failed without an
              // exception; that status name travels in this broadcast.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Needs an earlier LOAD or setCurrentPlaylist; with none, the status becomes
        // ERROR_EXPANDING and an error without ids is sent.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          Playlist expanded = null;
          int filesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = intent.getBooleanExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // An empty filename turns saving off here; a missing one leaves it on, and savePlaylist
          // then reports ERROR_SAVING.
          if ("".equals(filename))
            saveAfterExpanding = false;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding so a CANCEL arriving meanwhile can reach it.
              mPlaylistExpander = new Playlist.Expander(playlist.id, playlist.name);
              if (mPlaylistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.Expander expander = mPlaylistExpander;
                // Playlist-level base URL, artist, album and artwork are handed to the expander
                // along with the four parallel resource arrays.
                expander.baseUrl = playlist.baseUrl;
                expander.defaultArtist = playlist.defaultArtist;
                expander.defaultAlbum = playlist.defaultAlbum;
                expander.artworkUrl = playlist.artworkUrl;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins over any result, so nothing is published even if build()
          // returned a playlist.
          if ((mPlaylistExpander != null) && (mPlaylistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the broadcast goes out and before
            // currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving happens on this same thread after the broadcast, so the stored status moves
            // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this moment; a null playlist or filename gives
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // Cancelling is handled in onStartCommand.
        "com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // The status is persisted so other components can query it.
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Returns UNKNOWN until setStatus has stored a value; setStatus stores name(), so valueOf maps
    // it back to the same constant.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING also counts as loading, so callers see the whole load-then-expand sequence as
    // busy.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING counts as busy saving too, since an expand may end in a save.
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy sees isSaving(); because status is SAVING at that point,
      // onDestroy leaves this store alone.
      mPlaylistStore = new Playlist.Loader(playlist);
      if (mPlaylistStore != null)
        try
        {
          mPlaylistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
          // Any IOException from save leaves the file state unknown and is reported as
          // ERROR_SAVING with the filename.
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
    }
  }

  // Returns null when the stored playlist is older than maxAgeMillis (only checked if positive).
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    mPlaylistStore = new Playlist.Loader();
    if (mPlaylistStore != null)
      try
      {
        // Captured before loading, so age is measured from the start of the load. With
        // maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and
        // the result is STALE with null returned.
        long now = System.currentTimeMillis();
        mPlaylistStore.load(this, filename);
        // A cancelled or failed load returns null without changing the status, which stays
        // LOADING.
        if ((!mPlaylistStore.isCancelled()) && (!mPlaylistStore.hasFailed()))
        {
          long age = now - mPlaylistStore.timestamp;
          // A negative age means a timestamp in the future, which is also treated as stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = mPlaylistStore.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the loaded playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is not printed as an error, only recorded as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    return playlist;
  }

  /**
   * commit() writes synchronously on the worker thread, so getStatus in another component sees the
   * new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Takes the status from the field, so callers set it first; filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.velnevio.musikindieindonesia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Prefix shared by the action and broadcast strings; the extra keys use a different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.velnevio.musikindieindonesia.Audio578638.PlaylistManager.";
  }
}
