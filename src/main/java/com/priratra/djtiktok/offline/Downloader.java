/*
 * A Downloader registers for the cache service's local broadcasts and binds to AudioCacheService;
 * once bound, it switches the service to its cache file and enqueues the item's url. The receiver
 * matches later broadcasts to that url. Every ending, whether a failed bind, a refused enqueue,
 * success, cancellation or error, goes through finish, which reports at most once, unregisters and
 * unbinds. Item and callback are single fields, so each call to download replaces the previous
 * ones.
 */
package com.priratra.djtiktok.offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one item's url through AudioCacheService into the given cache file and reports the
 * outcome once: error codes -1 (download failed), -2 (cancelled) and -3 (could not start) go to
 * onDownloadError, then onDownloadResult follows.
 */
final class Downloader {

    interface DownloadCallback {
        void onDownloadResult(DownloadResult result);

        void onDownloadError(String message, int code);
    }

    private static final String BROADCAST = "com.priratra.djtiktok.offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.priratra.djtiktok.offline.extra.";

    private final Context context;
    private final String cacheFileName;
    private AudioItem item;
    private DownloadCallback callback;
    /**
     * True only after bindService succeeded and until finish unbinds, so unbindService is never
     * called without a bind.
     */
    private boolean bound;
    /**
     * Set by an ERROR status change for this url, so the next ERROR broadcast is taken as this
     * download's failure.
     */
    private boolean failed;

    Downloader(Context context, String cacheFileName) {
        this.context = context;
        this.cacheFileName = cacheFileName;
    }

    // start downloading item, callback hears the outcome
    void download(AudioItem item, DownloadCallback callback) {
        this.item = item;
        this.callback = callback;

        // listen to the cache's broadcasts
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, and the url is enqueued only
        // after the binding connects, so broadcasts about this download are heard from the start;
        // finish unregisters it on every outcome, a failed bind included.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // keep the cache service started and bind to it
        Intent intent = new Intent(context, AudioCacheService.class);
        intent.setAction("com.priratra.djtiktok.offline.AudioCache.action.START");
        context.startService(intent);
        // A false return means no connection will come, so the download is reported at once as not
        // started, with code -3.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            finish(context.getString(R.string.download_not_started), -3, null);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // finish clears callback, so a connection arriving after the outcome was reported
            // starts nothing.
            if (callback == null) {
                return;
            }
            // a binder of another kind leaves the download unstarted
            AudioCacheService service = binder instanceof ServiceBinder
                    ? ((ServiceBinder<AudioCacheService>) binder).getService() : null;
            if (service == null) {
                finish(context.getString(R.string.download_not_started), -3, null);
                return;
            }
            service.switchCacheFile(cacheFileName);
            // A refused enqueue is reported like a failed bind: code -3 and no path.
            if (!service.enqueueDownload(item.url, false, false, null)) {
                finish(context.getString(R.string.download_not_started), -3, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

            // downloaded now or before
            if ((BROADCAST + "DOWNLOADED").equals(action)
                    || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                // Other urls, or a missing FROM_URI, are ignored. A TO_PATH of "a.mp3" gives only
                // onDownloadResult(true, "a.mp3"); a missing TO_PATH leaves path null, which
                // finish reports as an error with code 0.
                if (item.url.equals(fromUri)) {
                    finish(null, 0, intent.getStringExtra(EXTRA + "TO_PATH"));
                }
            }

            // this url's download ended without a file
            else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                // Status changes carry the url in the FILE extra, not in FROM_URI.
                if (item.url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    if (CacheItem.CacheItemStatus.CANCELLED.name().equals(status)) {
                        finish(context.getString(R.string.download_cancelled), -2, null);
                    } else if (CacheItem.CacheItemStatus.ERROR.name().equals(status)) {
                        // the ERROR broadcast that follows carries the message
                        failed = true;
                    }
                }
            }

            // the failed download's message, when there is one
            else if ((BROADCAST + "ERROR").equals(action) && failed) {
                // Here the FILE extra is the message text; only the failed flag ties this
                // broadcast to the download.
                String message = intent.getStringExtra(EXTRA + "FILE");
                if (message == null || message.length() <= 0) {
                    message = context.getString(R.string.download_failed);
                }
                finish(message, -1, null);
            }
        }
    };

    // report once and stop listening
    private void finish(String message, int code, String path) {
        // Clearing the field before anything else makes every later finish call return early, so
        // the callback hears one outcome.
        DownloadCallback callback = this.callback;
        if (callback == null) {
            return;
        }
        this.callback = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // A null path means failure: for a cancel, onDownloadError(download_cancelled text, -2)
        // comes first, then onDownloadResult(false, null).
        if (path == null) {
            callback.onDownloadError(message, code);
        }
        callback.onDownloadResult(new DownloadResult(path != null, path));
    }
}
