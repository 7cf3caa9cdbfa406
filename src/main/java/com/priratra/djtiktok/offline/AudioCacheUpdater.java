/*
 * Handles only the SET_DOWNLOADED action and ignores any other, working on the IntentService
 * worker thread. It takes the map registered under the AUDIO_CACHE_FILENAME extra. If none is
 * registered, it reads a fresh map from that file and does not register it. It records PATH, the
 * downloaded flag and DOWNLOADED status for KEY, then writes the map back to the same file. Like
 * AudioCacheSaver, it enters the foreground before any request is handled.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.priratra.djtiktok.offline.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file read) and saves it; reports SAVED with the request's extras, or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // started with startForegroundService
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.priratra.djtiktok.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }

        // get parameters
        String fileName = intent.getStringExtra("com.priratra.djtiktok.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.priratra.djtiktok.offline.extra.KEY");
        String path = intent.getStringExtra("com.priratra.djtiktok.offline.extra.PATH");

        // mark downloaded and save
        String action = "com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing or unreadable file goes to the catch and yields ERROR, and nothing is
                // written.
                cache.load(this, fileName);
            }
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            // Status goes last because setStatus notifies the map's status listener, which then
            // sees the path and flag already set.
            cache.setStatus(key, CacheItemStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            action = "com.priratra.djtiktok.offline.AudioCacheUpdater.broadcast.ERROR";
        }

        // broadcast result
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the file name, key and path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
