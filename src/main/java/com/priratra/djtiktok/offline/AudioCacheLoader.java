/*
 * Runs on the IntentService worker thread, one request at a time. It builds an AudioCacheMap sized
 * by AudioCacheService.getDefaultCacheSize and fills it from the app-private file named in the
 * FILENAME extra. The map is registered only when the whole read succeeds. The outcome picks the
 * broadcast action, and the broadcast carries the file name and the request's MERGE_AND_DELETE
 * flag (false when absent), so the receiver knows which file and which follow-up was asked for.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");

        // load and register cache
        String action = "com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            action = "com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.priratra.djtiktok.offline.AudioCacheLoader.broadcast.ERROR";
        }

        // broadcast result
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fileName);
        broadcast.putExtra("com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.priratra.djtiktok.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
