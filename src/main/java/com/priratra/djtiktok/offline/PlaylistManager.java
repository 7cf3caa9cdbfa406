/*
 * Background worker that loads, expands and saves playlists and reports each outcome through local
 * broadcasts. Callers send intents carrying an action and extras, and onHandleIntent dispatches on
 * the action and runs the loader or expander. Each status is kept both in a field and in shared
 * preferences before success or an error is broadcast. The static currentPlaylist is the shared
 * hand-off: a load or expand replaces it, and a save or expand reads it, while cancel requests are
 * caught in onStartCommand so they can flag work already running.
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

/**
 * As an IntentService it queues intents and handles them one at a time on a worker thread, while
 * onStartCommand runs on the main thread as each intent arrives.
 */
public class PlaylistManager extends IntentService {

   public PlaylistManager() {
      // The name is given to the worker thread that handles the queued intents.
      super("Audioplayer_1589448394_5a81d9a742_PlaylistManager");
   }

   private static final String ACTION_LOAD = "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager.action.CANCEL";

   /**
    * Prefix shared by the broadcast actions below, also returned by getActionPrefix.
    */
   private static final String PACKAGE_NAME = "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager.";

   private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_STATUS = "com.priratra.djtiktok.offline.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.djtiktok.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.djtiktok.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.djtiktok.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Static, so it outlives each service instance and is reachable through the static getter and
    * setter.
    */
   private static Playlist currentPlaylist;

   /**
    * These volatile fields cross threads: the worker writes status, loader and expander, which the
    * main thread reads in onStartCommand and onDestroy, and cancelled goes the other way.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   /**
    * Used for both reading and saving; each load or save replaces it with a new instance.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   public static String getActionPrefix() {
      return PACKAGE_NAME;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
    * onHandleIntent applies only when this extra is missing.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      long maxAgeMillisecs = 0;
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
      return intent;
   }

   /**
    * Reads the status last stored by setStatus, so other components can query it without a service
    * instance; with no stored value it gives UNKNOWN. valueOf needs the stored text to be an enum
    * name, which is what setStatus writes.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = contextWrapper.getSharedPreferences(
            "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager", MODE_PRIVATE);
      if (sp != null) {
         String propertyName = "STATUS";
         if (sp.contains(propertyName)) {
            String defValue = PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(sp.getString(propertyName, defValue));
         }
      }

      return status;
   }

   private void saveStatus(String propertyName, PlaylistStatus status) {
      SharedPreferences sp = getSharedPreferences(
            "com.priratra.djtiktok.offline.Audioplayer_1589448394_5a81d9a742.PlaylistManager", MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(propertyName, status.name());
            // commit writes synchronously, so a readStatus right after it sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * Every status change goes through here, so the field and the stored copy stay equal.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus("STATUS", status);
   }

   /**
    * Carries the current status name so receivers can tell which step failed; filename and
    * playlist id are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         i.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(i);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {

            // Set before any check, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0 here, so they never go stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            Playlist playlist = null;
            // A null or empty filename fails at once without creating a loader.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {

               playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked before the result, so a cancelled load reports
               // CANCELLED_LOADING even when a playlist was read.
               if (cancelled || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_LOADED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only on a successful load; the status stays
                     // FRESH as loadPlaylist set it.
                     currentPlaylist = playlist;
                     i.putExtra(EXTRA_FILENAME, filename);
                     i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(i);
                  }

               } else {
                  // A null playlist without a cancel sends whatever status loadPlaylist left, such
                  // as STALE, NOT_FOUND or ERROR_LOADING, in the status extra.
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            boolean savePlaylistAfterExpanding = false;
            // Expanding works on whatever currentPlaylist holds; with none, the else branch
            // reports ERROR_EXPANDING with no id.
            Playlist originalPlaylist = currentPlaylist;
            String originalPlaylistId = null;
            if (originalPlaylist != null) {

               originalPlaylistId = originalPlaylist.id;

               // Each extra is the id of a string-array resource; a missing extra gives 0.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test and is later rejected by savePlaylist with
               // ERROR_SAVING, while an empty filename turns saving off even with the flag set.
               savePlaylistAfterExpanding = (!"".equals(saveFilename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               // A cancel that arrived before this point stops the request before any resource is
               // read.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylist.id);
                  return;
               } else if (originalPlaylist != null) {
                  Resources res = getResources();
                  if (res != null) {
                     // The expander is seeded with the original id and title, then given its
                     // description, category, author and cover image.
                     expander = new PlaylistExpander(originalPlaylist.id,
                           originalPlaylist.title);
                     if (expander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.category = originalPlaylist.category;
                        expander.author = originalPlaylist.author;
                        expander.coverImage = originalPlaylist.coverImage;

                        playlist = expander.expand(filenames, titles,
                              descriptions, trackTypes).build();
                     }

                  }
               }

               // A cancel during expansion wins over any built playlist, which is then dropped.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistId);
               } else {

                  if (playlist != null) {
                     // EXPANDED is set before AudioService hears of the playlist and before the
                     // broadcast goes out.
                     setStatus(PlaylistStatus.EXPANDED);

                     // AudioService gets the expanded playlist, before currentPlaylist is replaced
                     // by it.
                     AudioService
                           .onPlaylistExpanded(playlist);

                     if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                     }

                     // The save runs on the same worker thread right after the broadcast and moves
                     // the status on to SAVING, then SAVED or ERROR_SAVING.
                     if (savePlaylistAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, originalPlaylistId);
                  }

               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever currentPlaylist holds; savePlaylist sets ERROR_SAVING if it is null.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
    * the age check; other paths return null with a status set, except a cancelled load, which
    * leaves LOADING for the caller to replace.
    */
   private Playlist loadPlaylist(String filename,
         long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before loading, so the age counts from when the request began.
            long timestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long ageMillisecs = timestamp - loader.timestamp;
               // A negative age, meaning the save time lies in the future, also counts as stale.
               // Example: maxAge 86400000 and a file written 25 h earlier gives age 90000000 >
               // maxAge, so STALE.
               if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // Reached only after the age check, so read is skipped for a stale file.
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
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

      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes the
    * playlist with a new loader and broadcasts SAVED or the error.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);

         // Replacing loader lets onStartCommand and onDestroy reach the saving loader; onDestroy
         // leaves it alone while the status is SAVING.
         loader = new PlaylistLoader(playlist);
         if (loader == null) {

         } else {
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
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // Handled here because queued intents wait behind the running one; setting the flags now
         // lets a running load or expansion see the cancel.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * These helpers read the stored status, so they work from any component without a service
    * instance.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Obtained before any intent is handled, since every broadcast goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in the middle of saving is left running, so a save in progress is not marked
      // cancelled; the expander is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }
}
