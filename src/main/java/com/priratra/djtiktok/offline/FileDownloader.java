/*
 * Intents arrive through onStartCommand on the main thread and are handled one after another on
 * the IntentService worker thread by onHandleIntent. A CANCEL intent takes both paths:
 * onStartCommand flags its url at once, the copy loop of any download of that url queued ahead of
 * it stops at its next read, and when the CANCEL's own turn comes the flag is removed. Each
 * broadcast is built by result, so it carries all the request's extras.
 */
package com.priratra.djtiktok.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * A CANCEL request stops the running download of its url at the next read.
 */
public class FileDownloader extends IntentService {

    // urls whose download is cancelled
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel at once: the download of that url runs on the worker thread
        if ("com.priratra.djtiktok.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A synchronized set, because this main-thread add races with the worker's contains in
            // the copy loop.
            cancelledUrls.add(intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.priratra.djtiktok.offline.extra.FROM_URI");

        // cancel request reached the queue: downloads of the url before it have seen it
        if ("com.priratra.djtiktok.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Removing the flag here lets requests for the url queued after this CANCEL download
            // normally.
            cancelledUrls.remove(fromUri);
            return;
        }

        // download
        File file = new File(intent.getStringExtra("com.priratra.djtiktok.offline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            broadcastManager.sendBroadcast(result(intent,
                    "com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADING"));

            // open connection
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.priratra.djtiktok.offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // refuse unsuccessful answers
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // refuse unacceptable mime types
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.priratra.djtiktok.offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // copy body to file
            long totalBytes = connection.getContentLength();
            long finishedBytes = 0;
            // Starting at 0 sends progress for the first chunk at once.
            long progressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {

                    // stop if cancelled
                    if (cancelledUrls.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    finishedBytes += count;

                    // progress at most twice a second
                    long now = System.currentTimeMillis();
                    // After a broadcast at time T, chunks arriving at T+200 and T+400 send nothing
                    // and the one at T+600 sends the next.
                    if (now - progressTime >= 500) {
                        progressTime = now;
                        broadcastProgress(intent, finishedBytes, totalBytes);
                    }
                }
            }

            // cancelled: drop partial file
            if (cancelled) {
                // The streams are already closed here; the result of the delete is not checked.
                file.delete();
                broadcastManager.sendBroadcast(result(intent,
                        "com.priratra.djtiktok.offline.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            // downloaded
            broadcastProgress(intent, finishedBytes, totalBytes);
            broadcastManager.sendBroadcast(result(intent,
                    "com.priratra.djtiktok.offline.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Reached on failures to connect, open the file, read or write; the exception's
            // toString becomes the message.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, the early returns for a bad status or type included.
                connection.disconnect();
            }
        }
    }

    // broadcast of a result with the request's extras
    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        // A filter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FROM_URI and TO_PATH among them, so each broadcast names its
        // download.
        intent.putExtras(request);
        return intent;
    }

    // broadcast progress
    private void broadcastProgress(Intent request, long finishedBytes, long totalBytes) {
        broadcastManager.sendBroadcast(result(request,
                "com.priratra.djtiktok.offline.FileDownloader.broadcast.PROGRESS")
                .putExtra("com.priratra.djtiktok.offline.extra.PROGRESS_BYTES", finishedBytes)
                .putExtra("com.priratra.djtiktok.offline.extra.TOTAL_BYTES", totalBytes));
    }

    // broadcast error message
    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(result(request,
                "com.priratra.djtiktok.offline.FileDownloader.broadcast.ERROR")
                .putExtra("com.priratra.djtiktok.offline.extra.ERROR_MESSAGE", message));
    }
}
