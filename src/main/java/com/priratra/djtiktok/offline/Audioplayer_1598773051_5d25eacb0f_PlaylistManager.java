/*
 * Runs playlist loading, expansion and saving as an IntentService, one queued intent at a time on
 * its worker thread. Each outcome goes out as a local broadcast and is also stored as a status
 * name in shared preferences, which the static query methods read. A load reads a saved file,
 * checks its age and publishes the result as the current playlist. An expand builds a larger
 * playlist from the current one plus four string-array resources and can then save it, while a
 * save writes the current playlist to a file. Expand and save both read the static current
 * playlist, so an earlier load or expand must have set it.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598773051_5d25eacb0f_PlaylistManager
  extends IntentService
{
  /**
   * NAME is both the shared-preferences file name and the root of every action and broadcast
   * string.
   */
  private static final String NAME = "com.priratra.djtiktok.offline.Audioplayer_1598773051_5d25eacb0f.PlaylistManager";
  private static final String PREFS_NAME = NAME;
  private static final String PREFIX = PREFS_NAME + ".";
  private static final String ACTION = PREFIX + "action.";
  private static final String BROADCAST = PREFIX + "broadcast.";
  private static final String ACTION_LOAD = ACTION + "LOAD";
  private static final String ACTION_EXPAND = ACTION + "EXPAND";
  private static final String ACTION_SAVE = ACTION + "SAVE";
  private static final String ACTION_CANCEL = ACTION + "CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
  /**
   * Extra keys use their own root, separate from NAME, so senders must build them from these
   * constants rather than from getActionPrefix.
   */
  private static final String EXTRA = "com.priratra.djtiktok.offline.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA + "STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so it outlives any single service instance and is shared with package code through the
   * getter and setter; only a successful load or expand sets it here.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Mirrors the persisted value; setStatus keeps the two in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread; nothing here resets
   * it, so later loads and expands handled by the same instance also report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1598773051_5d25eacb0f_PlaylistManager()
  {
    super("Audioplayer_1598773051_5d25eacb0f_PlaylistManager");
  }

  /**
   * Sends a maximum age of 0, which loadPlaylist treats as accepting any age, unlike the one-day
   * default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598773051_5d25eacb0f_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if (sharedPreferences != null)
      if (sharedPreferences.contains(STATUS_KEY))
        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * A null playlist, a null filename or an empty filename each end in ERROR_SAVING plus an error
   * broadcast before anything is written.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    if (filename == null)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    if ("".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces playlistFile with a loader wrapping the playlist, so a later cancel or onDestroy
    // acts on this saver.
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null)
      return;
    try
    {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException ioException)
    {
      // After the trace, control falls through to the ERROR_SAVING status and error broadcast
      // below.
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, then persists it, so getStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, and its result is ignored.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status tells receivers which phase failed, for example ERROR_SAVING versus
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns null on cancel, failure, stale data, missing file or IO error. Stale, missing, failure
   * and IO errors set STALE, NOT_FOUND or ERROR_LOADING; cancel leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Replaces any earlier loader so that a cancel arriving during this load reaches it.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null)
      return null;
    Playlist playlist = null;
    try
    {
      // The time is taken before the load, so the age is measured from the start of the load.
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      if (playlistFile.isCancelled())
        return playlist;
      if (playlistFile.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      // Example: with a maximum age of 86400000 and a file stamped 90000000 ms before now, the age
      // exceeds the limit and the status becomes STALE; a stamp in the future gives a negative
      // age, which is also STALE.
      long age = now - playlistFile.timestamp;
      // A non-positive maximum age accepts a playlist of any age
      if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      // The contents are read only after the age check passes, and AudioService is told before the
      // caller sends its broadcast.
      playlist = playlistFile.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException fileNotFoundException)
    {
      // Caught before IOException because it is a subclass of it; a missing file becomes
      // NOT_FOUND, not ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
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
    // The loader is left alone while SAVING, so destroying the service does not mark a save in
    // progress as cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
        && ((playlistFile.isRunning()) || (playlistFile.isPending())))
      playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An absent extra means one day; createLoadIntent always sends 0 instead.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // The cancel flag, a cancelled loader and a cancelled expander left from an earlier expand
      // on this instance each turn the result into CANCELLED_LOADING.
      if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
      {
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // Reached with a null playlist on a run that was not cancelled, so the status carried is
        // STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist already published by a load or an earlier expand.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // All four ids must name string-array resources: getStringArray throws
      // Resources.NotFoundException for the default 0, and nothing here catches it.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test when the flag is set, and savePlaylist then rejects it
      // with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist playlist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        playlist = null;
        return;
      }
      else if (source == null)
      {
        playlist = null;
      }
      else
      {
        Resources resources = getResources();
        if (resources == null)
        {
          playlist = null;
        }
        else
        {
          // Kept in a field so onStartCommand and onDestroy can cancel it while expand runs.
          playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
          if (playlistExpander == null)
          {
            playlist = null;
          }
          else
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Author, description, category and cover come from the source; only the tracks come from
            // the resource arrays.
            Playlist.PlaylistExpander expander = playlistExpander;
            expander.author = source.author;
            expander.description = source.description;
            expander.category = source.category;
            expander.coverImage = source.coverImage;
            // Cancellation is not checked until after the build returns.
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancellation seen here wins even when a playlist was built.
      if ((playlistExpander != null) && (playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null)
      {
        // EXPANDED is set before any save, which then moves the status to SAVING and on to SAVED
        // or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, currentPlaylist and the broadcast get the expanded playlist.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          setCurrentPlaylist(playlist);
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);
          return;
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancellation is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so a cancel reaches work already running on the worker thread; the
    // intent is still passed to super and queued, where it matches no branch in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
