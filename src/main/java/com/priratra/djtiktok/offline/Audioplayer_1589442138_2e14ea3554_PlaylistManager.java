/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other classes read through
 * getLoadedPlaylist. Each step writes its PlaylistStatus to an instance field and to
 * SharedPreferences, so the static isExpanding-style checks can read progress without a service
 * instance. Results go out as local broadcasts carrying the status name, filename or playlist id.
 * An expand needs a playlist set beforehand, by a load, an earlier expand or setLoadedPlaylist.
 * ACTION_CANCEL is caught in onStartCommand, ahead of the queue, and flags the running loader or
 * expander.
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

public class Audioplayer_1589442138_2e14ea3554_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.priratra.djtiktok.offline.Audioplayer_1589442138_2e14ea3554.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Static, so it outlives any one service instance while the process lives; broadcastLoaded,
     * broadcastExpanded and setLoadedPlaylist write it, and ACTION_EXPAND and ACTION_SAVE read it
     * as their source playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders must use these
     * constants rather than build the strings from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.priratra.djtiktok.offline.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only createLoadIntent sets this, to 0, which turns off the age check in loadPlaylist; a load
     * intent without it falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djtiktok.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;   // 24 hours

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so any request this instance handles afterwards reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, so the cancel paths in onStartCommand and onDestroy
     * always act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;   // Used by load and save operations
    private volatile Playlist.PlaylistExpander playlistExpander;   // Used by ACTION_EXPAND operations

    /**
     * broadcastError and broadcastNotLoaded send this value, so every path sets the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // ---------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; the max age of 0 means a load started from it never
        // reports STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589442138_2e14ea3554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ---------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // ---------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the cancel intent is still passed to super
        // and queued, where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // cancel load operation
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();   // cancel expand operation
                }
                // Stopping the service also leads to onDestroy, which repeats the cancel for
                // pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // ---------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Do not interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            // Load work is cancelled only while pending or running, so a loader that has already
            // finished keeps its state.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // cancel load operation
                }
            }
        }
        // Expansion is cancelled, when pending or running, whatever the current status.
        if (playlistExpander != null) {
            boolean kill = playlistExpander.isPending() || playlistExpander.isRunning();
            if (kill)
                playlistExpander.cancel();   // cancel expand operation
        }

        super.onDestroy();
    }

    // ---------------------------------------------------------------------
    public Audioplayer_1589442138_2e14ea3554_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1589442138_2e14ea3554_PlaylistManager");
    }

    // ---------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent is ignored without touching the status.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails before any loader is created; when it was null the
            // error broadcast carries no filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel during the read wins over a result: the playlist
            // is not broadcast and loadedPlaylist keeps its old value, although loadPlaylist has
            // already called AudioService.onPlaylistLoaded.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastNotLoaded(status.name(), filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the source cannot change under the expansion if
            // loadedPlaylist is replaced meanwhile.
            final Playlist loaded = loadedPlaylist;
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = loaded.id;
            // Each missing id defaults to 0, and getStringArray with 0 throws
            // Resources.NotFoundException out of expandPlaylist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename keeps the flag, and savePlaylist
            // then reports ERROR_SAVING with no filename.
            final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist;
            // A cancel that arrived before this point skips expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                playlist = null;
                return;
            } else {
                playlist = (loaded == null
                        ? null
                        : expandPlaylist(loaded, filesResId, titlesResId, descriptionsResId, trackTypesResId));
            }

            // Checked again because a cancel from onStartCommand can land while expand is running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. broadcastExpanded then replaces
                // loadedPlaylist with it.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);
                // The save runs after the expanded broadcast, so listeners see EXPANDED before
                // SAVING and SAVED; a save failure is reported through broadcastError with the
                // filename.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever was last loaded or expanded; if nothing was, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    // ---------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they work from any component even when no
        // service instance exists.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // ---------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // ---------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ---------------------------------------------------------------------
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // ---------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the file was read, not cancelled, not failed and fresh
        // enough; each null return leaves its reason in status except a cancel, where status stays
        // LOADING and the caller reports CANCELLED_LOADING.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        Playlist playlist = null;
        try {
            // The start time is taken before the load so the age is measured from when the request
            // began.
            long started_millis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancel is reported by the caller; a file that could not be read is an error.
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;
            // Example: start 1,000,000 and timestamp 900,000 give age 100,000, fresh under the
            // 24-hour default; a timestamp later than the start gives a negative age, also STALE;
            // a max age of 0 skips both tests.
            long age_millis = started_millis - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age_millis < 0 || age_millis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // read is reached only after the age check, so a stale file never gets that far.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller's cancel check and before
            // broadcastLoaded sets loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // ---------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences kv = contextWrapper.getSharedPreferences("com.priratra.djtiktok.offline.Audioplayer_1589442138_2e14ea3554.PlaylistManager", Context.MODE_PRIVATE);
        if (kv != null) {
            // A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name
            // makes valueOf throw IllegalArgumentException.
            if (kv.contains("STATUS"))
                status = PlaylistStatus.valueOf(kv.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // ---------------------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // Updates both copies: the field feeds this instance's broadcasts, the preference feeds
        // the static queries.
        this.status = status;
        putStatus("STATUS", status);
    }

    // ---------------------------------------------------------------------
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences kv = getSharedPreferences("com.priratra.djtiktok.offline.Audioplayer_1589442138_2e14ea3554.PlaylistManager", Context.MODE_PRIVATE);
        if (kv != null) {
            SharedPreferences.Editor editor = kv.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast runs; the wait falls on the worker thread when called from
                // onHandleIntent.
                editor.commit();
            }
        }
    }

    // ---------------------------------------------------------------------
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // Builds a new playlist with the source's id, title, description, category, author and
        // cover image, and tracks taken from four string-array resources.
        Resources resources = getResources();
        if (resources == null) return null;

        // Stored in the field before expanding so onStartCommand and onDestroy can cancel it
        // mid-run.
        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (playlistExpander == null) return null;

        // Track data from the string-array resources given in the intent
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);

        playlistExpander.description = playlist.description;
        playlistExpander.category = playlist.category;
        playlistExpander.author = playlist.author;
        playlistExpander.coverImage = playlist.coverImage;
        // The four arrays go to expand as read; their lengths are not compared here.
        return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    }

    // ---------------------------------------------------------------------
    public static String getPrefix() {
        // Gives other classes the action and broadcast namespace; extra keys use EXTRA_PREFIX
        // instead.
        return PREFIX;
    }

    // ---------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input fails at once with ERROR_SAVING; the error broadcast carries the filename
        // only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path reaches this method without going through
        // ACTION_SAVE, and onDestroy reads SAVING to spare the save.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so later cancel paths target this save loader rather than any
        // earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // ---------------------------------------------------------------------
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code supply the source for a later ACTION_EXPAND or ACTION_SAVE without a
        // load.
        loadedPlaylist = playlist;
    }

    // ---------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId) {
        // Status comes from the field, so callers set it first; filename and playlist id are
        // attached only when non-null.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before sending, so a receiver that calls getLoadedPlaylist
            // gets this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // ---------------------------------------------------------------------
    private void broadcastNotLoaded(String status, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status arrives as a name string from the caller, not from the field.
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Replacing the source here means a later expand or save starts from the expanded
            // playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

}
