/*
 * Each request names a cache file, and the map registered under that name in AudioCacheService is
 * written to it. The result goes out as a local broadcast carrying the file name. Before any work,
 * onStartCommand puts the service in the foreground through startInForeground, which
 * AudioCacheUpdater also calls, so both show the same notification id.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that app-private file and reports SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after it starts
     * from API 26 on, so this runs before super queues the request for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // started with startForegroundService
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // get registered cache
        String fileName = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        // save cache file
        String action = "com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.SAVED";
        try {
            // A missing registered map is treated like a write failure, so the sender gets ERROR
            // rather than an empty file.
            if (cache == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            cache.save(this, fileName);
        } catch (IOException e) {
            action = "com.priratra.djtiktok.offline.AudioCacheSaver.broadcast.ERROR";
        }

        // broadcast result
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.priratra.djtiktok.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // show the audio cache notification of a service started in the foreground
    static void startInForeground(Service service) {

        // create notification channel
        String name = service.getString(R.string.audio_manager_notification_channel);
        // NotificationChannel exists only from API 26; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW));
        }

        // start foreground
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // The id is a resource id, shared by every service that calls this method.
        service.startForeground(R.id.audio_download_notification, notification);
    }
}
