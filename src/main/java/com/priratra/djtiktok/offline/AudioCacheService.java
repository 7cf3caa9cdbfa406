package com.priratra.djtiktok.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.priratra.djtiktok.offline.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the in-memory AudioCacheMap for the current cache file and coordinates the
 * downloader, saver, loader and updater services. It listens to their local broadcasts and
 * re-broadcasts the results under the AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements StatusListener {

    // ==================== Audio cache file registry ====================

    // registry of cache files
    private static Map<String, AudioCacheMap> cacheRegistry;

    // register a cache
    public static void registerCache(String fileName, AudioCacheMap cacheMap)
    {
        // check filename
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // create registry?
        if (cacheRegistry == null) {
            // Created on first registration. ConcurrentHashMap rejects null keys and values, which
            // is why the empty-name check comes first and a null map is handled by remove rather
            // than put.
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        // check caches
        if (cacheRegistry == null) {
            return;
        }

        // add to registry
        if (cacheMap != null) {
            cacheRegistry.put(fileName, cacheMap);
        } else {
            // A null map unregisters the name, so registering null is how an entry is dropped.
            cacheRegistry.remove(fileName);
        }
    }

    // get cache by file name
    public static AudioCacheMap getCache(String fileName)
    {
        // check filename
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }

        // get registered cache
        AudioCacheMap cache = null;
        if (cacheRegistry != null) {
            cache = cacheRegistry.get(fileName);
        }

        // result
        return cache;
    }

    // mark a file as not found
    private static void markNotFound(Context context, String fileName)
    {
        // check filename
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // register not found file
        SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }


    // get default cache size
    static int getDefaultCacheSize()
    {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }


    // ******************** ANDROID ENTRY POINTS & LIFECYCLE ********************

    @Override
    public IBinder onBind(Intent intent) {

        // bind to service
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // last client disconnect
        return true;
    }

    /**
     * Order matters here. broadcastManager must exist before any receiver is registered and before
     * the status listener can broadcast. On API 26 and later the channel must exist before the
     * first notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get notification service
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This must match the channel id used in getNotificationBuilder, or notifications on
            // API 26 and later have no channel.
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    channelId, name, importance);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        }
        // The map built at field initialisation has only the item listener. Status changes are
        // broadcast only once this listener is attached.
        cacheMap.statusListener = cacheItemStatusListener;

        // intent filter for file downloader
        if (downloaderReceiver == null) {
            // All receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process reach them.
            IntentFilter filter = new IntentFilter(
                    "com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.priratra.djtiktok.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.priratra.djtiktok.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.priratra.djtiktok.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {

                // register broadcast receiver for this service
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // intent filter for cache saver service
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                // register broadcast receiver for this service
                broadcastManager.registerReceiver(saverReceiver, filter);

                // setup saver variables
                savingFileName = "";
            }
        }

        // intent filter for cache loader service
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                // register broadcast receiver for this service
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // setup loader variables
                loadingFileName = "";
            }
        }

        // intent filter for cache updater service
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {

                // register broadcast receiver for this service
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before saveIfChanged. The saver started from there therefore
     * reports to no receiver of this instance. savingFileName is reset first so that startSaving
     * does not drop the final save as "already saving". The map stays in the registry through
     * startSaving, so the saver can still find it by name after the field is nulled below.
     */
    @Override
    public void onDestroy() {

        // unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // reset saver variables
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // reset loader variables
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if there are changes
        saveIfChanged();

        // clear cache variable
        if (cacheMap != null) {
            // Detaching both listeners stops a map still held in the registry from calling back
            // into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service after killing it. START and SET_ITEM do nothing beyond keeping the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get action from intent
        String action = intent.getAction();

        // nothing to do on start
        if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.START")) {

        }

        // save cache
        else if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.SAVE_CACHE")) {

            // get file name from intent
            String fileName = intent.getStringExtra(
                    "com.priratra.djtiktok.offline.extra.FILENAME");

            // use current cache file if file name is not specified
            if ((fileName == null || fileName.length() <= 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                // If both the extra and currentFileName are empty, fileName stays empty and
                // saveCache returns without saving.
                fileName = currentFileName;
            }

            // check if there are changes
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.priratra.djtiktok.offline.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a SAVE_CACHE without it always saves.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        }

        // load cache
        else if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.LOAD_CACHE")) {

            // get filename from intent
            String fileName = intent.getStringExtra(
                    "com.priratra.djtiktok.offline.extra.FILENAME");

            // use current cache file if file name is not specified
            if ((fileName == null || fileName.length() <= 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                // Same fallback as SAVE_CACHE. With no name at all, startLoading returns without
                // starting the loader.
                fileName = currentFileName;
            }
            startLoading(fileName);
        }

        // add cache item (nothing to do)
        else if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.SET_ITEM")) {

        }

        // download audio from uri
        else if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.DOWNLOAD")) {

            // get data from intent
            String fromUri = "";
            boolean overwrite = false, autoplay = false;
            PendingIntent autoplayIntent = null;
            fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.priratra.djtiktok.offline.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.priratra.djtiktok.offline.extra.AUTOPLAY", false);
            // Missing extras read as null or false. enqueueDownload rejects a null or empty URI.
            autoplayIntent = intent.getParcelableExtra("com.priratra.djtiktok.offline.extra.AUTOPLAY_INTENT");

            // enqueue download
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        // delete file
        else if (action.equals("com.priratra.djtiktok.offline.AudioCache.action.DELETE")) {

            // get file from intent
            String fromUri = intent.getStringExtra(
                    "com.priratra.djtiktok.offline.extra.FROM_URI");

            // delete cache file
            deleteCachedFile(fromUri);
        }

        // not sticky
        return START_NOT_STICKY;
    }

    // ******************** STATUS NOTIFICATION ********************

    private StatusChangeCallback statusListener;

    // status listener for cache items
    private StatusChangeCallback cacheItemStatusListener =
            new StatusChangeCallback() {
        // Every status change stamps lastChangeTime, which is what hasChangesSinceSave compares
        // against lastSaveTime.
        @Override
        public void onStatusChanged(String uri, CacheItemStatus status) {

            // update last change time
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.priratra.djtiktok.offline.extra.STATUS", status.name());
            intent.putExtra("com.priratra.djtiktok.offline.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            // status listener
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };


    // ******************** FILE DOWNLOAD RECEIVER ********************

    private AudioCacheMap.CacheItemListener cacheMapListener =
            new AudioCacheMap.CacheItemListener() {

        // Turns deletes reported by the map into DELETED or ERROR broadcasts, the same ones
        // deleteCachedFile sends.
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {

            // delete success?
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // audio cache
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);

    // current cache file name
    private String currentFileName = "";

    // file downloader broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;

    // file downloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Reacts to FileDownloader broadcasts. sameDownloadFile is true when the download was
         * queued for the cache file that is current now. AUDIO_CACHE_FILENAME is set to
         * currentFileName in enqueueDownload. Events for other files whose URI is not in the
         * current map are ignored, except DOWNLOADED, which is forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // process download status
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.priratra.djtiktok.offline.extra.AUDIO_CACHE_FILENAME");
            // A null extra never matches. An empty name matches only while currentFileName is also
            // empty.
            boolean sameDownloadFile = fileName != null && fileName.equals(currentFileName);

            // target file path
            String toPath = "";

            // file is being downloaded
            if ("com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get source uri
                String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignore URIs that belong neither to the current cache file nor to the current
                // map.
                if (!sameDownloadFile && !cacheMap.containsItem(fromUri)) {
                    return;
                }

                // get target path
                toPath = intent.getStringExtra("com.priratra.djtiktok.offline.extra.TO_PATH");

                // set cache item status
                cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);

                // add to pending uris
                addPendingUrl(fromUri);

                // broadcast downloading event
                broadcastDownloading(fromUri, toPath);
            }

            // file is downloaded
            if ("com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get source uri
                String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // item belongs to current cache
                if (sameDownloadFile || cacheMap.containsItem(fromUri)) {

                    // get target path
                    toPath = intent.getStringExtra("com.priratra.djtiktok.offline.extra.TO_PATH");

                    // set cache item status
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                    // auto-play file
                    boolean autoplay = intent.getBooleanExtra(
                            "com.priratra.djtiktok.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.priratra.djtiktok.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Autoplay is best effort. A cancelled PendingIntent is ignored
                                // and the download still counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // is this download pending?
                    boolean hasPending = sameDownloadFile || isDownloading(fromUri);
                    removePendingUrl(fromUri);

                    // broadcast downloaded event
                    broadcastDownloaded(fromUri, toPath);

                    // trigger download finished
                    if (hasPending) {
                        // Only pending downloads release a foreground slot. Otherwise
                        // foregroundCount would be decremented for downloads that never
                        // incremented it.
                        onDownloadFinished();
                    }
                }

                // schedule update of the other cache file
                if (!sameDownloadFile) {

                    // get target path
                    toPath = intent.getStringExtra(
                            "com.priratra.djtiktok.offline.extra.TO_PATH");
                    // The whole downloader intent is passed so its extras, including AUTOPLAY and
                    // AUTOPLAY_INTENT, travel with the update.
                    startUpdater(AudioCacheService.this, fileName,
                            fromUri, toPath, intent);
                }
            }

            // show download progress
            else if ("com.priratra.djtiktok.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get source uri
                String fromUri = intent.getStringExtra(
                        "com.priratra.djtiktok.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!sameDownloadFile && !cacheMap.containsItem(fromUri)) {
                    return;
                }

                // get progress
                long finishedBytes = intent.getLongExtra(
                        "com.priratra.djtiktok.offline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(
                        "com.priratra.djtiktok.offline.extra.TOTAL_BYTES", 0);

                // show notification
                String summary = "";
                toPath = intent.getStringExtra("com.priratra.djtiktok.offline.extra.TO_PATH");
                if (toPath != null) {
                    // Shows only the last path segment. For example, "/x/cache/a.mp3" is shown as
                    // "a.mp3".
                    summary = getFileName(toPath);
                }
                android.app.Notification notification =
                        getNotificationBuilder().setContentText(summary)
                                .setProgress((int) totalBytes, (int) finishedBytes, false).build();
                // Uses the same id as the foreground notification, so this updates that
                // notification in place rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // download canceled
            else if ("com.priratra.djtiktok.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get source uri
                String fromUri = intent.getStringExtra(
                        "com.priratra.djtiktok.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!sameDownloadFile && !cacheMap.containsItem(fromUri)) {
                    return;
                }

                // set cache item status
                cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);

                // trigger download finished
                if (sameDownloadFile || isDownloading(fromUri)) {
                    removePendingUrl(fromUri);
                    onDownloadFinished();
                }
            }

            // error occured during download
            else if ("com.priratra.djtiktok.offline.FileDownloader.broadcast.ERROR".equals(action)) {

                // get source uri
                String sourceUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI");
                if (sourceUri == null || sourceUri.length() <= 0) {
                    return;
                }
                if (!sameDownloadFile && !cacheMap.containsItem(sourceUri)) {
                    return;
                }

                // set cache item status
                cacheMap.setStatus(sourceUri, CacheItemStatus.ERROR);

                // broadcast error message
                String errMsg = intent.getStringExtra("com.priratra.djtiktok.offline.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded in the FILE extra. Otherwise broadcastError
                // sends an ERROR whose FILE extra is empty.
                if (errMsg != null && errMsg.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.priratra.djtiktok.offline.extra.FILE", errMsg);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // trigger download finished
                if (sameDownloadFile || isDownloading(sourceUri)) {
                    removePendingUrl(sourceUri);
                    onDownloadFinished();
                }
            }
        }
    }

    // ******************** AUDIO CACHE SAVER ********************

    // audio cache saver broadcast receiver
    private AudioCacheSaverReceiver saverReceiver;

    // file name being saved
    private String savingFileName;

    // last time cache was saved
    private long lastSaveTime;

    // last time an item was changed
    private long lastChangeTime;

    // setup saving status
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // skip if nothing to save or already saving
        if (cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }

        // save audio cache file
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register cache to save
        registerCache(fileName, cacheMap);

        // set file to save
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fileName);
        savingFileName = fileName;

        ContextCompat.startForegroundService(this, intent);
    }

    // audio cache saver receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only results for savingFileName are acted on, so stale broadcasts for other names are
         * ignored. Every terminal outcome (SAVED, CANCELLED, ERROR) clears savingFileName and then
         * runs a deferred load if one is recorded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // process saver status
            String action = intent.getAction();

            // cache was successfully saved
            if ("com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // update last save time
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // hasChangesSinceSave becomes false until the next status change stamps
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast event
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // reset saving file
                    savingFileName = "";

                    // start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // cache was canceled
            else if ("com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // broadcast cancelled
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // an error occured during cache save
            else if ("com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // broadcast error
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // start loading
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }


    // ******************** AUDIO CACHE LOADER ********************

    // audio cache loader broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver;

    // file name being loaded
    private String loadingFileName;

    // pending load operation filename
    private String pendingLoadFileName = "";

    // setup loading status
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // skip if already loading
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);

        // set file to load
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        // reset pending filename
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    // audio cache loader receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Results of MERGE_AND_DELETE loads are matched by name only. mergeAndDeleteCache starts
         * them without setting loadingFileName. A plain LOADED is applied only when its name is
         * still currentFileName; otherwise it is ignored and loadingFileName is left as is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // process loader status
            String action = intent.getAction();

            // cache was successfully loaded
            if ("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // get loaded file name
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // merge and delete cache file
                    if (intent.getBooleanExtra(
                            "com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", false)) {

                        // merge existing cache to current cache
                        if (mergeCache(AudioCacheService.this, filename)) {

                            // set last change time
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast event
                            broadcastLoaded(filename);
                        }
                    }

                    // only if filename matches current filename
                    else if (filename.equals(currentFileName)) {
                        // Adopts the map registered under this name and merges the map in use into
                        // it.
                        selectFile(filename, true);

                        // reset pending filename
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // set last change time
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast event
                        broadcastLoaded(filename);

                        // reset loading file
                        loadingFileName = "";
                    }
                }
            }

            // cache was canceled
            else if ("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // broadcast cancelled
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // cache file was not found
            else if ("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // get file name
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");

                // broadcast error if filename matches
                if (intent.getBooleanExtra("com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // an error occured during cache load
            else if ("com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // get file name
                String filename = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");

                // broadcast error if filename matches
                if (!intent.getBooleanExtra("com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // merge cache to selected file
    private static boolean mergeCache(AudioCacheService service, String fileName)
    {
        // file name provided?
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        // not same as current filename
        if (fileName.equals(service.currentFileName)) {
            return false;
        }

        // look for pending cache
        AudioCacheMap targetCache = getCache(fileName);
        if (targetCache == null) {
            return false;
        }

        // merge existing cache to current cache
        if (targetCache != null) {
            targetCache.listener = service.cacheMapListener;
            targetCache.statusListener = service.cacheItemStatusListener;
            // Skips merging a map into itself, and skips the merge when there is no current map to
            // merge from.
            if (targetCache != service.cacheMap && service.cacheMap != null) {
                targetCache.mergeFrom(service.cacheMap);
            }
            service.cacheMap = targetCache;

            // register merged cache under current filename
            registerCache(service.currentFileName, service.cacheMap);
        }

        // delete cache file
        File deleteFile = service.getFileStreamPath(fileName);
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is not used.
        String absolutePath = deleteFile.getAbsolutePath();
        if (deleteFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                }
            }).execute(absolutePath);
        }

        // register cached file as not existing
        markNotFound(service, fileName);

        // remove cached file from registry
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(fileName);
        }

        // success
        return true;
    }

    // switch cache file
    public final void switchCacheFile(String toFileName)
    {
        // check current cache file
        if (toFileName.length() <= 0) {
            return;
        }

        // cache is initialized
        if (cacheMap != null) {

            // already selected
            if (toFileName.equals(currentFileName)) {
                return;
            }

            // no current file: select file and merge current cache into it
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectFile(toFileName, true);
                return;
            }

            // save current file
            registerCache(currentFileName, cacheMap);
            saveCache(currentFileName);
        }

        // load selected file
        selectFile(toFileName, false);
    }

    // select cache file name
    private void selectFile(String fileName, boolean isPreviousCache)
    {
        // load new file
        AudioCacheMap selectCache = getCache(fileName);
        if (selectCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            cacheMap.statusListener = cacheItemStatusListener;

            // register cache
            registerCache(fileName, cacheMap);

            // load audio cache file
            startLoading(fileName);
        } else {
            selectCache.listener = cacheMapListener;
            selectCache.statusListener = cacheItemStatusListener;

            // merge previous cache
            if (isPreviousCache) {
                if (cacheMap != null && selectCache != cacheMap) {
                    selectCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = selectCache;
        }

        // update filename
        currentFileName = fileName;
    }

    // check if there are changes to be saved
    private boolean hasChangesSinceSave()
    {
        // check if item's are changed
        return lastChangeTime > lastSaveTime;
    }

    // save current audio cache file if there are changes
    private void saveIfChanged() {
        // lastSaveTime is set only when the saver reports SAVED.
        if (hasChangesSinceSave()) {

            // save cache
            startSaving(currentFileName, cacheMap);
        }
    }

    // save cache file
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }


    // ******************** AUDIO CACHE UPDATER ********************

    // audio cache updater
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results. DOWNLOADED is broadcast in either case, but only a URI
     * still pending releases a foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // process updater status
            String action = intent.getAction();

            // cache was updated
            if ("com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // get updated key
                String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // get file path
                String toPath = intent.getStringExtra("com.priratra.djtiktok.offline.extra.PATH");

                // auto-play file
                boolean autoplay = intent.getBooleanExtra(
                        "com.priratra.djtiktok.offline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.priratra.djtiktok.offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // is pending update?
                if (!isDownloading(fromUri)) {
                    broadcastDownloaded(fromUri, toPath);
                } else {
                    removePendingUrl(fromUri);

                    // broadcast downloaded
                    broadcastDownloaded(fromUri, toPath);

                    // on update finished
                    onDownloadFinished();
                }
            }

            // updater canceled
            else if ("com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // finish pending update
                String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.KEY");
                // Cancel and error only release the pending slot. No item status changes and
                // nothing is broadcast.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removePendingUrl(fromUri);

                    // on update finished
                    onDownloadFinished();
                }
            }

            // an error occured during cache update
            else if ("com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // finish pending update
                String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removePendingUrl(fromUri);

                    // on update finished
                    onDownloadFinished();
                }
            }
        }
    }

    // execute audio cache updater task
    private static void startUpdater(AudioCacheService service, String fileName,
                                     String key, String path, Intent intent)
    {
        // check parameters
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        // create intent for update service
        Intent serviceIntent = new Intent(
                "com.priratra.djtiktok.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, service.getApplicationContext(), AudioCacheUpdater.class);

        // copy settings from original intent
        if (intent != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.AUDIO_CACHE_FILENAME", fileName);
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.KEY", key);
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.PATH", path);

        // start updater service
        ContextCompat.startForegroundService(service, serviceIntent);
    }

    // ******************** CACHE STATUS ********************

    // check if an item is downloading
    final boolean isDownloading(String key)
    {
        // check if in pending list
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }


    // ******************** DOWNLOAD TASKS ********************

    // broadcast manager
    LocalBroadcastManager broadcastManager;

    // notification manager
    private NotificationManager notificationManager;

    // download notification builder
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download has started and not yet finished. Null whenever empty.
     */
    private Set<String> pendingUrls;

    // uri downloading in foreground
    private int foregroundCount;

    // show notification builder
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // create notification builder
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // result
        return notificationBuilder;
    }

    // download finished, dismiss foreground notification if no more active downloads
    private void onDownloadFinished()
    {
        // decreasing foreground notification count
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            // save current cache items
            saveIfChanged();

            // dismiss notification
            stopForeground(true);
        }
    }

    // start file download in foreground
    private void startForegroundNotification(android.app.Notification notification)
    {
        // increasing foreground notification count
        foregroundCount++;

        // show foreground notification
        startForeground(R.id.audio_download_notification, notification);
    }

    // broadcast item downloading
    final void broadcastDownloading(String fromUri, String toPath)
    {
        // broadcast downloading
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.priratra.djtiktok.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast item downloaded
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // broadcast download complete
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.priratra.djtiktok.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast item deleted
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // broadcast delete complete
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.priratra.djtiktok.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast file loaded
    final void broadcastLoaded(String fromUri)
    {
        // broadcast load complete
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast send cancelled
    final void broadcastCancelled(String fromUri)
    {
        // broadcast cancelled
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast download error
    final void broadcastError()
    {
        // broadcast error
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // broadcast download error
    final void broadcastErrorMessage(String fromUri, String errMsg)
    {
        // broadcast error with message
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // add pending download
    private void addPendingUrl(String fromUri)
    {
        // create pending uris list
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        // add url
        pendingUrls.add(fromUri);
    }

    // remove pending download url
    private void removePendingUrl(String fromUri)
    {
        // remove fromUri from pending list;
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    // download an audio file to cache
    public final boolean downloadAudio(String fromUri) {

        // default call
        return enqueueDownload(fromUri, false, false, null);
    }

    // enqueue download of URL
    public final boolean enqueueDownload(String fromUri, boolean overwrite,
           boolean autoplay, PendingIntent autoplayIntent) {

        // already downloading?
        if (isDownloading(fromUri)) {
            return true;
        }

        // check parameters
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // load saved item if it exists
        if (!overwrite && cacheMap.isCachedFile(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // download from server if connected
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        // set queued status
        cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);

        // create cache directory
        File savePath = new File(cacheMap.getCacheDirectory());
        // The mkdirs() result is not checked. It returns false when the directory already exists.
        savePath.mkdirs();
        String toPath = cacheMap.generateFilePath(fromUri);
        // The path is stored in the map before the download starts, and TO_PATH is read back from
        // the map.
        cacheMap.setFilePath(fromUri, toPath);

        // file download intent
        Intent serviceIntent = new Intent(this, FileDownloader.class);

        // set file download extra's
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.TO_PATH",
                cacheMap.getFilePath(fromUri));
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.ACCEPT_HEADER",
                "audio/*");
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.AUTOPLAY",
                autoplay);
        // Ties the download to the cache file current at queue time. FileDownloaderReceiver
        // compares this against currentFileName.
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        serviceIntent.putExtra("com.priratra.djtiktok.offline.extra.OVERWRITE", false);

        // set unacceptable mime types
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra(
                "com.priratra.djtiktok.offline.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // start foreground notification
        android.app.Notification notification =
                getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        // start download service
        startService(serviceIntent);

        // add to pending file downloads
        addPendingUrl(fromUri);
        return true;
    }

    // broadcast audio file was already in cache
    private void broadcastAlreadyInCache(String fromUri, String filePath)
    {
        // broadcast success
        Intent intent = new Intent();
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.priratra.djtiktok.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // get cache directory
    public final String getCacheDirectory()
    {
        String cacheDir = "";
        if (cacheMap != null) {
            cacheDir = cacheMap.getCacheDirectory();
        }
        return cacheDir;
    }

    // file name from file path
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        // get result file name
        int fileNameIndex = path.lastIndexOf('/');
        if (fileNameIndex < 0) {
            fileNameIndex = path.lastIndexOf('\\');
        }
        return fileNameIndex >= 0 ? path.substring(fileNameIndex + 1) : path;
    }

    // cancel file download
    public final void cancelDownload(String fromUri) {

        // check cache map
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        // is downloading?
        CacheItemStatus status = cacheMap.getStatus(fromUri);
        if (status != CacheItemStatus.QUEUED &&
                status != CacheItemStatus.DOWNLOADING) {
            return;
        }

        // create intent for download cancel service
        Intent intent = new Intent("com.priratra.djtiktok.offline.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);

        // set cancel parameters
        intent.putExtra("com.priratra.djtiktok.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.priratra.djtiktok.offline.extra.TIMESTAMP",
                System.currentTimeMillis());
        intent.putExtra("com.priratra.djtiktok.offline.extra.AUDIO_CACHE_FILENAME",
                currentFileName);

        // start download cancel
        startService(intent);
    }

    // delete file
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // is file cached?
        if (!cacheMap.isCachedFile(fromUri)) {
            return false;
        }

        // get file path
        String filePath = cacheMap.getFilePath(fromUri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // check if file still exists
        if (new File(filePath).exists()) {

            // delete local file
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onDeleteResult(boolean success) {

                    // delete success?
                    if (success) {
                        // The callback reads the cacheMap field when it runs, so it updates
                        // whichever map is current at that moment.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(filePath);
        } else {
            // File doesn't exist, so just mark as not in cache
            cacheMap.setFlag(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItemStatus.READY);
        }

        // success
        return true;
    }

    // ******************** CACHE FILE ********************

    public final void setItemStatus(String key, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressWithStatus(String key, int progress,
            CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(key, progress, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null ? cacheMap.containsItem(key) : false;
    }

    public final boolean isCachedFile(String key) {
        return cacheMap != null ? cacheMap.isCachedFile(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE. The LOADED reply then merges it into
     * the current cache through mergeCache. Names marked not found and the current file are
     * skipped.
     */
    public final void mergeAndDeleteCache(String fileName) {

        // should start merge and delete?
        if (fileName.length() <= 0) {
            return;
        }

        // file was not found?
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileName, false);
            }
        }

        // file not found
        if (notFound) {
            return;
        }

        // is already merged?
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fileName);
        intent.putExtra("com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
}
