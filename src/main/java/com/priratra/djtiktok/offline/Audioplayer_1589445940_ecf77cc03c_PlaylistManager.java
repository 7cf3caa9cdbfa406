/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a status in shared preferences that the
 * static is* helpers read back. LOAD reads a file through a loader, checks its age and keeps the
 * result in the static loadedPlaylist. EXPAND builds a new playlist from four string-array
 * resources plus the loaded playlist's metadata, then may save it. SAVE writes the loaded playlist
 * to a file. A cancel request arrives through onStartCommand on the main thread and sets volatile
 * flags that the worker checks after each step. A load (or setLoadedPlaylist) must come before
 * expand or save, or they end with an error status.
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

/** <p>An {@link IntentService} subclass for handling asynchronous requests to
 *  load/save playlists on a background thread. Intents are used to pass requests
 *  to this service via Intents. Broadcast is used to report asynchronous results.</p>
 *
 */
public class Audioplayer_1589445940_ecf77cc03c_PlaylistManager extends IntentService {

	/**
	 * Extra keys shared by request intents and result broadcasts; receivers read the filename,
	 * status name and playlist id under these keys.
	 */
	static final String EXTRA_FILENAME = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.priratra.djtiktok.offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preferences file that holds the last status under PREF_STATUS, so the static is* helpers can
	 * read it from other components.
	 */
	private static final String SHARED_PREFS = "com.priratra.djtiktok.offline.Audioplayer_1589445940_ecf77cc03c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * and flag them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once a CANCEL intent arrives and never reset in this instance; load and expand both
	 * check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1589445940_ecf77cc03c_PlaylistManager() {
		super("Audioplayer_1589445940_ecf77cc03c_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which loadPlaylist treats as no age limit, so a saved
	 * file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLoad(), null, context, Audioplayer_1589445940_ecf77cc03c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	/**
	 * Returns the playlist only when the load succeeded and passed the age check; every other
	 * outcome returns null and leaves the reason in status. The start time is taken before
	 * loading, so the age is measured from when the request began.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
			    long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, so the status stays as the caller set it,
				// and null is returned. A failed load is an error.
				if(!loader.isCancelled()) {
					if(!loader.hasFailed()) {
					    // Example: with maxAge 86400000 and a file saved two hours earlier, age is
					    // 7200000, which is within the limit, so the playlist is read and marked
					    // FRESH.
					    long age = now - loader.timestamp;
					    // A maxAge of 0 or less accepts any age. A save time later than now gives
					    // a negative age, which counts as stale.
					    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					        playlist = loader.read(this);
					        setStatus(PlaylistStatus.FRESH);
	                        // The audio service is told about the load here, before the LOAD
	                        // handler decides whether to broadcast it.
	                        AudioService.onPlaylistLoaded(playlist);
					    }
					    else
					        setStatus(PlaylistStatus.STALE);
					}
					else
					    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status last persisted by any instance and returns UNKNOWN when none is stored.
	 * valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Static so it outlives each service instance; a successful load or expand sets it, and expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Every action name below is this prefix plus a suffix, so receivers must filter on the same
	 * full strings.
	 */
	public static String getActionPrefix() {
	    return "com.priratra.djtiktok.offline.Audioplayer_1589445940_ecf77cc03c.PlaylistManager.";
	}
	private static String getActionBroadcastLoaded() {
	    return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}
    private static String getActionBroadcastNotLoaded() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }
    private static String getActionBroadcastError() {
        return getActionPrefix() + "broadcast.ERROR";
    }
    private static String getActionBroadcastExpanded() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }
    private static String getActionBroadcastSaved() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }
    private static String getActionLoad() {
        return getActionPrefix() + "action.LOAD";
    }
    private static String getActionExpand() {
        return getActionPrefix() + "action.EXPAND";
    }
    private static String getActionSave() {
        return getActionPrefix() + "action.SAVE";
    }

	public static final String EXTRA_TITLES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djtiktok.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djtiktok.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1589445940_ecf77cc03c_PlaylistManager.loadedPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if(status == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }

    /**
     * EXPANDING counts as both loading and saving, so both checks report true during an expand.
     */
    static boolean isLoading(ContextWrapper wrapper) {
		boolean loading = false;
		PlaylistStatus status = getStatus(wrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			loading = true;
		return loading;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		boolean saving = false;
		PlaylistStatus status = getStatus(wrapper);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			saving = true;
		return saving;
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void persistStatus(String extraName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(extraName, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destroy, a running or pending load is marked cancelled unless the status is SAVING, so a
	 * save in progress is not cut short here. A live expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (getActionLoad().equals(action)) {

				// LOADING is persisted first, so isLoading reports true for the whole request,
				// including the early error exit.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms, one day; createLoadIntent
				// always supplies 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // early exit
				}

				// A cancelled load returns null with the status still LOADING. The check below
				// turns that into CANCELLED_LOADING, and it takes priority over the not-loaded
				// broadcast.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Bail out if PlaylistManager was cancelled while we were
				// loading the Playlist
				if(this.cancelled  || (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Null means the load produced no playlist. The status name goes into the
					// broadcast so receivers can tell STALE, NOT_FOUND and load errors apart.
					if(playlist == null) {
						Intent filelessIntent = new Intent();
						filelessIntent.setAction(getActionBroadcastNotLoaded());
						filelessIntent.addCategory(Intent.CATEGORY_DEFAULT);
						filelessIntent.putExtra(EXTRA_STATUS, status.name());
						filelessIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(filelessIntent);
					}
					else {
					if(playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionBroadcastLoaded());
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch the playlist with
						// getLoadedPlaylist by the id they are sent.
						setLoadedPlaylist(playlist);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					}
				}
			} else if (getActionExpand().equals(action)) {

				// Expansion starts from whatever playlist a previous load or expand left in
				// loadedPlaylist; if there is none, it fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist expandPlaylist  = getLoadedPlaylist();
				String id = null;
				if(expandPlaylist != null)
					id = expandPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return; // early exit
				}
				// Each id defaults to 0 when its extra is missing, so callers must pass all four
				// array resources.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns off saving. A missing (null) filename does not, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if(!"".equals(filename))
				    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources res = null;
				if(cancelled) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, expandPlaylist.id);
		            return;
				}
				else if(expandPlaylist != null && null != (res = getResources())) {

					expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
					if(expander != null) {

						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] types = null;

						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						types = res.getStringArray(trackTypesResId);
						// Reads the volatile field once into a local, so every step below uses the
						// same expander even if the field changes.
						Playlist.PlaylistExpander expander = this.expander;
						// Metadata is copied from the loaded playlist; the id and title were
						// already passed to the constructor.
						expander.category = expandPlaylist.category;
						expander.description = expandPlaylist.description;
						expander.author = expandPlaylist.author;
						expander.coverImage = expandPlaylist.coverImage;
						playlist = expander.expand(files, titles, descriptions, types).build();
					}
				}
				// Bail out if cancelled during expansion
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if(playlist != null) {
					// The audio service is notified first, then listeners get the new id, and only
					// after that is the save tried, so a save failure follows an EXPANDED
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionBroadcastExpanded());
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, id);
				}

			} else if (getActionSave().equals(action)) {

				// Saves whatever loadedPlaylist holds. If nothing was loaded, or the filename is
				// null or empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist saveMe = this.getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(saveMe, filename);
			}
			else if(getActionCancel().equals(action)) {

			}
		}
	}

	private static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running worker
	 * at once instead of waiting behind it. The intent still goes to super, so it is also queued
	 * and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
		    if(getActionCancel().equals(action)) {

		    	cancelled = true;
		    	if(loader != null)
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		    	if(expander != null)
					expander.cancel();

		    	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Replaces the loader field with one that wraps the playlist, so a later cancel or destroy
	 * flags this save's loader. Success sets SAVED and broadcasts the filename; an IOException or
	 * bad input sets ERROR_SAVING and broadcasts an error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if(playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent filelessIntent = new Intent();
		filelessIntent.setAction(getActionBroadcastSaved());
		filelessIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filelessIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(filelessIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either one to
	 * be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionBroadcastError());
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

}
