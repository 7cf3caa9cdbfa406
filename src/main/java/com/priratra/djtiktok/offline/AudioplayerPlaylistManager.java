/*
 * Loads, expands and saves playlists on an IntentService worker thread. Progress is kept as a
 * status persisted in shared preferences, and results go out as local broadcasts. onHandleIntent
 * dispatches on the request action, runs a PlaylistLoader or PlaylistExpander, then sends one of
 * the broadcast actions. The last loaded or expanded playlist sits in a static field shared with
 * other classes, and expand and save both work on it. A cancel request is seen early in
 * onStartCommand on the main thread, which sets flags the worker checks after its task returns.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priratra.djtiktok.offline.Playlist.PlaylistExpander;
import com.priratra.djtiktok.offline.Playlist.PlaylistLoader;
import com.priratra.djtiktok.offline.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set by a cancel intent; the load and expand paths check it before reporting a result.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;

	/**
	 * Name of the preferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.priratra.djtiktok.offline.Audioplayer_1589443787_a0e31bffdc.PlaylistManager";
	private static final String ACTION_PREFIX = "com.priratra.djtiktok.offline.Audioplayer_1589443787_a0e31bffdc.PlaylistManager.";

	/**
	 * Mirrors the last value written by setStatus, and the broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared with other classes and outlives this service instance within the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, because that
	 * check only applies to positive ages.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, and any stored string must be an enum
	 * constant name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusString = settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	/**
	 * Each of these predicates re-reads the persisted status, so the answer reflects the last
	 * setStatus of any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public AudioplayerPlaylistManager() {
		// The name passed here names the single worker thread that runs onHandleIntent for queued
		// intents, one at a time.
		super("Audioplayer_1589443787_a0e31bffdc_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left alone and the save
		// can finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, so a cancel reaches a running
	 * task even while the worker is busy; the cancel intent is still queued, and onHandleIntent
	 * then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Attempt to cancel any already-running tasks.
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal overrides the load result, even when a playlist was read.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// The four resource ids name parallel string arrays: files, titles,
					// descriptions and track types.
					int totalFilesResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean hasFilename = (!"".equals(filename));
					boolean saveAfterExpanding = (hasFilename && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this intent was handled ends the expansion
					// before any work starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] allFiles = res
										.getStringArray(totalFilesResID);
								String[] titles = res
										.getStringArray(titlesResID);
								String[] desctiptions = res
										.getStringArray(descriptionsResID);
								String[] trackTypes = res
										.getStringArray(trackTypeResID);

								// Metadata is copied from the current playlist so the expanded one
								// keeps the same description, cover, author and category.
								expander.description = playlist.description;
								expander.coverImage = playlist.coverImage;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(allFiles, titles,
										desctiptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a playlist that was built anyway.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Order matters: AudioService is told first, the expanded broadcast also
						// replaces currentPlaylist, and any save comes last, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastExpanded(expandedPlaylist, playlistID);

						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or an empty filename, this ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started. Example: with maxAgeMillis 86400000 and a timestamp two days old, age
				// is 172800000, which exceeds the limit, so the status becomes STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A positive max age rejects playlists saved too long ago
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader lets onDestroy see SAVING and skip
			// cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached when the playlist or filename is missing or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void putStatus(String key, PlaylistStatus value) {
		android.content.SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, 0);
		if (settings != null) {
			android.content.SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Updates the in-memory status and the persisted copy together so broadcasts and getStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, this.status);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
			// the newly loaded playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist, String previousPlaylistID) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, the expanded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must allow either extra to
	 * be missing.
	 */
	private void broadcastError(String filename, String previousPlaylistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (previousPlaylistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Extra keys use their own fixed prefix, separate from ACTION_PREFIX.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djtiktok.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PREF_STATUS = "STATUS";
	static final String EXTRA_FILENAME = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.priratra.djtiktok.offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djtiktok.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Request actions for this service; onHandleIntent compares against these exact strings.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Lets other classes build intent filters for the broadcast actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes choose the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
