/*
 * Drives AudioCacheService end to end against a local HTTP server, starting it through AppServices
 * as a client would and reading its results from the local broadcasts that the receiver collects.
 * Each test takes the bound instance from bindCache, sends action intents with send, then calls
 * await, which keeps the services and main looper running until the wanted broadcast or state
 * appears. The "/held.mp3" handler stops after 1000 bytes until the release latch opens, so a test
 * can look at a download in progress before it ends. Tests that switch cache files check the SAVED
 * and LOADED broadcasts and the files left in the app's file dir.
 */
package com.priratra.djtiktok.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.priratra.djtiktok.offline.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra, action and broadcast name in these tests is one of these prefixes plus a suffix
     * such as "FROM_URI", "DOWNLOAD" or "DOWNLOADED", so they must match the strings the service
     * uses.
     */
    private static final String EXTRA = "com.priratra.djtiktok.offline.extra.";
    private static final String ACTION = "com.priratra.djtiktok.offline.AudioCache.action.";
    private static final String BROADCAST = "com.priratra.djtiktok.offline.AudioCache.broadcast.";

    /**
     * Filled from a fixed seed in setUp, so each run serves the same 50000 bytes and a download
     * can be compared byte for byte.
     */
    private final byte[] audio = new byte[50000];
    /**
     * A count of one means the first countDown lets the held response finish; any later countDown
     * does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts in arrival order; await removes the one it returns, so a second await for the
     * same event needs a second broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final AppServices services = new AppServices();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", ex -> answer(ex, 200, "audio/mpeg", audio));
        // Length -1 sends the 404 with no body; the error test expects "404" in the ERROR
        // broadcast's FILE extra.
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "audio/mpeg", null));
        // A 200 answer with a text/html type, which the error test expects to fail with
        // "text/html" in the message.
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html", "<p>".getBytes()));
        // sends the first bytes, then the rest once the test releases it
        server.createContext("/held.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length goes in the header even though only 1000 bytes follow at first, so
            // the client knows the total size; the progress test waits for a notification maximum
            // equal to audio.length.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, 1000);
                out.flush();
                // If nothing counts the latch down, the wait ends after 10 seconds and the rest is
                // written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, 1000, audio.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A cached pool keeps a held exchange from stalling other requests to the same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + event);
        }
        // An intent matches a filter only if every category it carries is in the filter, so the
        // service's broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a handler still waiting on the latch can finish before the server stops.
        release.countDown();
        // The services go before the test's receiver is unregistered and before the server stops.
        services.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange a length of -1 means no body, while 0 would mean a body of unknown
        // length.
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    // the AudioCacheService that clients bind to
    private AudioCacheService bindCache() {
        return services.cacheService();
    }

    // an intent to the cache service, started as a client starts it
    private void send(String action, String extra, String value) {
        // startService only queues the intent in the shadow application; the runUntil below hands
        // it to onStartCommand.
        app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        // The condition holds at once, so this returns as soon as the looper is idle and every
        // queued start intent has been delivered; work the service does afterwards is not waited
        // for.
        services.runUntil(() -> true);
    }

    private void await(BooleanSupplier condition) {
        services.runUntil(condition);
    }

    // waits for an AudioCache broadcast and takes it
    private Intent await(String event) throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + event)) {
                    found[0] = intent;
                    // Removing inside the loop is fine because the lambda returns right after;
                    // remove returns true here, which ends the wait.
                    return received.remove(intent);
                }
            }
            return false;
        });
        // Non-null, since runUntil fails the test if the broadcast never comes.
        return found[0];
    }

    private String download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        // The path the service wrote the download to.
        return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    // switches to a cache file not saved yet: its load ends in ERROR
    private void switchToNewFile(AudioCacheService cache, String fileName) throws Exception {
        cache.switchCacheFile(fileName);
        // Awaiting the ERROR also takes it out of received, so a later await for ERROR cannot see
        // this one.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    private void markCached(AudioCacheService cache, String url) {
        // Marks url as a downloaded item without fetching anything; the tests then expect
        // isCachedFile to hold for it, also after the cache file is saved and read back.
        cache.setItemFlag(url, true);
        cache.setItemStatus(url, CacheItemStatus.DOWNLOADED);
    }

    @Test
    public void downloadFetchesTheFileWithProgressThenFindsItInCache() throws Exception {
        AudioCacheService cache = bindCache();
        String url = url("/held.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes only while the held response is stalled after 1000 bytes, and only once the
        // notification's maximum equals the 50000 bytes announced in the header.
        await(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == audio.length;
        });
        release.countDown();
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The file on disk must hold exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(cache.isCachedFile(url));

        // A second request for a cached url is answered with ALREADY_IN_CACHE and the same path,
        // and the service is out of the foreground.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        AudioCacheService cache = bindCache();
        String[][] answers = {{url("/missing.mp3"), "404"}, {url("/page.mp3"), "text/html"}};
        for (String[] answer : answers) {
            String url = answer[0];
            send("DOWNLOAD", "FROM_URI", url);
            // answer[1] is the text the ERROR broadcast's FILE extra must contain: "404" for the
            // missing file, "text/html" for the page.
            assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains(answer[1]));
            assertEquals(CacheItemStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isCachedFile(url));
        }
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService cache = bindCache();
        String url = url("/held.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // Waiting for DOWNLOADING means the cancel below reaches a transfer under way, not a
        // queued one.
        await(() -> cache.getCacheItem(url).status == CacheItemStatus.DOWNLOADING);
        cache.cancelDownload(url);
        // Delivers any start intents that cancelDownload queued before the held response is freed.
        services.runUntil(() -> true);
        release.countDown();
        await(() -> cache.getCacheItem(url).status == CacheItemStatus.CANCELLED);
        // A cancelled download leaves no file at the path the cache reports for the url.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = bindCache();
        String url = url("/track.mp3");
        String path = download(url);
        // a local file needs no network to be deleted
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the delete must still succeed.
        shadowOf(network).setActiveNetworkInfo(null);
        send("DELETE", "FROM_URI", url);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCachedFile(url));
    }

    @Test
    public void savedCacheFileLoadsIntoANewService() throws Exception {
        AudioCacheService cache = bindCache();
        switchToNewFile(cache, "saved.json");
        markCached(cache, "http://localhost/a.mp3");
        // The FILENAME extra is null, and the SAVED broadcast names the current file "saved.json".
        send("SAVE_CACHE", "FILENAME", null);
        assertEquals("saved.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.json").exists());

        // a new process: no service and no registered cache
        services.destroyAll();
        // Without this the new service would find the cache already registered instead of reading
        // the file.
        AudioCacheService.registerCache("saved.json", null);
        AudioCacheService other = bindCache();
        other.switchCacheFile("saved.json");
        // LOADED, where the unsaved name in switchToNewFile gave ERROR, shows the saved file was
        // read.
        assertEquals("saved.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isCachedFile("http://localhost/a.mp3"));
    }

    @Test
    public void mergeAndDeleteCacheJoinsTheOtherFile() throws Exception {
        AudioCacheService cache = bindCache();
        switchToNewFile(cache, "other.json");
        markCached(cache, "http://localhost/a.mp3");
        cache.switchCacheFile("main.json");
        // Switching away from other.json saves it first, so the SAVED broadcast names the file
        // being left.
        assertEquals("other.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        markCached(cache, "http://localhost/b.mp3");

        // read from the file, as after a restart
        AudioCacheService.registerCache("other.json", null);
        cache.mergeAndDeleteCache("other.json");
        assertEquals("other.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCachedFile("http://localhost/a.mp3"));
        assertTrue(cache.isCachedFile("http://localhost/b.mp3"));
        // Awaited rather than asserted, since the file may be removed after LOADED is sent.
        await(() -> !app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        AudioCacheService cache = bindCache();
        switchToNewFile(cache, "first.json");
        String url = url("/held.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The switch happens while the download is still held, so it ends after first.json has
        // been saved and left.
        cache.switchCacheFile("second.json");
        assertEquals("first.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        release.countDown();
        Intent downloaded = await("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The DOWNLOADED broadcast is sent, yet the current cache, second.json, holds no item for
        // the url.
        assertFalse(cache.containsItem(url));

        // the file, read back, holds the download
        AudioCacheService.registerCache("first.json", null);
        cache.switchCacheFile("first.json");
        await("LOADED");
        // Reading first.json back shows the item was recorded there with the same path the
        // broadcast gave.
        assertTrue(cache.isCachedFile(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), cache.getFilePath(url));
    }

    @Test
    public void itemsBeyondCapacityDropTheEldestAndItsFile() throws Exception {
        AudioCacheService cache = bindCache();
        String url = url("/track.mp3");
        String path = download(url);
        // The download is the eldest item; adding getDefaultCacheSize more puts the cache one item
        // over, so the download is the one dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemStatus("item" + i, CacheItemStatus.READY);
        }
        assertEquals(url, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(url));
        // The first item added after the download survives.
        assertTrue(cache.containsItem("item0"));
    }
}
