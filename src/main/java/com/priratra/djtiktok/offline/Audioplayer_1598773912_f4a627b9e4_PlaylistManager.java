/*
 * A background service that loads, expands and saves playlists one request at a time on a worker
 * thread, reporting each outcome through local broadcasts. Callers build intents that go through
 * onHandleIntent, which dispatches on the action to loadPlaylist, the expansion code or
 * savePlaylist. Every step records a PlaylistStatus through setStatus, both in a field and in
 * shared preferences, so the static helpers can query progress from any context. The last loaded
 * or expanded playlist is kept in a static field that later expand and save requests read. Cancel
 * requests are caught in onStartCommand on the main thread, so they can flag work already running
 * on the worker thread.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priratra.djtiktok.offline.Playlist.PlaylistExpander;
import com.priratra.djtiktok.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.priratra.djtiktok.offline.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598773912_f4a627b9e4_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared-preferences file name, read back by readStatus, and as the prefix
     * of every action and broadcast name, so changing it renames all of them at once.
     */
    private static final String PREFERENCES = "com.priratra.djtiktok.offline.Audioplayer_1598773912_f4a627b9e4.PlaylistManager";
    private static final String BROADCAST_EXPANDED = PREFERENCES + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = PREFERENCES + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFERENCES + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFERENCES + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFERENCES + ".broadcast.ERROR";
    private static final String ACTION_LOAD = PREFERENCES + ".action.LOAD";
    private static final String EXTRA_FILENAME = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.priratra.djtiktok.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djtiktok.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djtiktok.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = PREFERENCES + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFERENCES + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFERENCES + ".action.CANCEL";
    private static final String STATUS   = "STATUS";
    /**
     * These three are volatile because the worker thread sets them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so that it outlives a single service instance: an expand or save request handled
     * later reads whatever the previous load or expand left here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
     * so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audioplayer_1598773912_f4a627b9e4_PlaylistManager() {
        super("Audioplayer_1598773912_f4a627b9e4_PlaylistManager");
    }

    /**
     * The max age is set to 0, which switches off the staleness check in loadPlaylist, so loads
     * started through this intent never yield STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598773912_f4a627b9e4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. A failed load sets ERROR_LOADING; in the cancelled case no status is set
     * here, so it stays LOADING from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilis) {
        playlistStore = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            PlaylistStatus playlistStatus = UNKNOWN;
            try {
                // Read before load so that time spent loading is not counted as age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long age = now - playlistStore.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago has
                    // an age of 90,000,000 and is STALE; a stamp in the future gives a negative
                    // age and is STALE too.
                    if(maxAgeInMilis > 0 && (age < 0 || age > maxAgeInMilis))
                    {
                        playlistStatus = STALE;
                        setStatus(playlistStatus);
                    }
                    else
                    {
                        // The data is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = playlistStore.read(this);
                        playlistStatus = FRESH;
                        setStatus(playlistStatus);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    playlistStatus = ERROR_LOADING;
                    setStatus(playlistStatus);
                }
            } catch (FileNotFoundException e) {
                playlistStatus = NOT_FOUND;
                setStatus(playlistStatus);
            } catch (IOException e) {
                playlistStatus = ERROR_LOADING;
                e.printStackTrace();
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it returns the last value
     * committed by saveStatus, even from an instance that has since stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Returns the preferences name with a trailing dot.
     */
    public static String getPreferencesName()
    {
        return PREFERENCES + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
     * loader; on success the status goes SAVING then SAVED, followed by the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus playlistStatus;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            playlistStore = new PlaylistLoader(playlist);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    playlistStatus = SAVED;
                    setStatus(playlistStatus);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    playlistStatus = ERROR_SAVING;
                    setStatus(playlistStatus);
                    broadcastError(filename, null);
                }
            }
        } else {
            playlistStatus = ERROR_SAVING;
            setStatus(playlistStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then persisted, so both readers in this service and readers
     * through readStatus see the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it goes out.
                editor.commit();
            }
        }
    }

    /**
     * The extras carry the current status field, so callers set the failing status first; filename
     * and playlist id are added only when present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
       return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, not the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding;
        PlaylistStatus status = readStatus(contextWrapper);
        expanding = (status == EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loadingOrExpanding;
        PlaylistStatus status = readStatus(contextWrapper);
        loadingOrExpanding = (status == LOADING || status == EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding;
        PlaylistStatus status = readStatus(contextWrapper);
        savingOrExpanding = (status == SAVING || status == EXPANDING);
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; any other pending or running loader and expander
        // are marked cancelled before the service goes away.
        if(status != SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read; the default age applies only when the intent has no max-age extra.
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                PlaylistStatus status = null;
                if(filename == null || "".equals(filename))
                {
                    status = ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // The cancel check runs before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist returned null, and a cancel flag
                    // from an earlier expand in this instance also counts.
                    if(cancelled || ((playlistStore != null && playlistStore.isCancelled())) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        status = CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so a receiver calling getCurrentPlaylist already
                            // sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Uses this.status because the local variable is still null here. The
                        // field holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from a previous load, expand or
                // setCurrentPlaylist; without one the request ends with ERROR_EXPANDING and no
                // playlist id.
                setStatus(EXPANDING);
                PlaylistStatus status = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if(playlist != null)
                {
                    playlistId = playlist.id;
                }
                else
                {
                    status = ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
                if(playlist != null) {
                    // All four array resource ids must be supplied, since each is passed straight
                    // to getStringArray; the defaults of 0 are not checked here.
                    int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename also passes the empty-string test, so with the save flag set
                    // savePlaylist runs and ends in ERROR_SAVING.
                    boolean saveToFile = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started stops here and the service
                    // does no resource loading.
                    if(cancelled) {
                        status = CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(fileRes);
                                String[] titleTags = resources.getStringArray(titlesRes);
                                String[] descriptionTags = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.coverImage = playlist.coverImage;
                                expandedPlaylist = playlistExpander.expand(files, titleTags, descriptionTags, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result so a cancel during expand wins over a partially
                    // built playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        status = CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null){
                        status = EXPANDED;
                        setStatus(status);
                        // The order is EXPANDED status, then AudioService, then the expanded
                        // broadcast, and only after that the optional save, which moves the status
                        // on to SAVING and SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(saveToFile)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        status = ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    }
                }

            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent would only see it after the running
        // request finished; flags are set, the active loader and expander are marked cancelled,
        // and the service asks to stop.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) )
            {
                cancelled = true;
                if(playlistStore != null)
                {
                    playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
