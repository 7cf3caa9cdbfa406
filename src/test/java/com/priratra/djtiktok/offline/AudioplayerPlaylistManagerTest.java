/*
 * Checks the load, expand, save and cancel actions of AudioplayerPlaylistManager and its static
 * status queries, with one ServiceController per test and results read from the broadcasts
 * collected in received. playlist() builds a one-track fixture; an expand replaces its tracks with
 * ones built from four string arrays. The cancel tests hold a lock the worker thread needs, wait
 * until that thread is BLOCKED on it, and send ACTION_CANCEL while it is stuck, so the cancel
 * always lands in the middle of the work. The last two tests put PlaylistManager and the
 * Audioplayer_…_PlaylistManager classes through load and expand checks.
 */
package com.priratra.djtiktok.offline;

import static com.priratra.djtiktok.offline.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.priratra.djtiktok.offline.Playlist.PlaylistLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs AudioplayerPlaylistManager as Android does: intents go to onStartCommand on the main thread,
 * onHandleIntent runs them on the service's own worker thread, and the results come back as local
 * broadcasts on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * PlaylistManager's loaded broadcast, built from its own prefix, registered with the rest so
     * its test can await it.
     */
    private static final String OLD_LOADED = PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioplayerPlaylistManager> service;
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
                ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_ERROR, OLD_LOADED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static, so it is cleared before each test.
        setCurrentPlaylist(null);
        // Only created; each intent is delivered later by start.
        service = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfASavedFileMakesItTheCurrentPlaylist() throws Exception {
        new PlaylistLoader(playlist()).save(context, "saved.json");

        start(createLoadIntent(context, "saved.json"));

        // The LOADED broadcast carries the file name and the playlist's id.
        Intent loaded = await(ACTION_PLAYLIST_LOADED);
        assertEquals("saved.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        AudioItem track = getCurrentPlaylist().tracks.get(0);
        assertEquals("One", track.name);
        assertEquals("http://localhost/one.mp3", track.url);
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
    }

    @Test
    public void loadWithoutAUsableFileSaysWhy() throws Exception {
        start(createLoadIntent(context, "missing.json"));
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("NOT_FOUND", await(ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        start(createLoadIntent(context, ""));
        // An empty file name gives ACTION_ERROR instead, with ERROR_LOADING.
        assertEquals("ERROR_LOADING", await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));

        // saved 50 ms ago, older than the 10 ms allowed
        new PlaylistLoader(playlist()).save(context, "old.json");
        // The sleep makes the file at least 50 ms old, past the 10 ms limit passed below.
        Thread.sleep(50);
        start(createLoadIntent(context, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", await(ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        writeBadFile();
        start(createLoadIntent(context, "bad.json"));
        // A file that exists but is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // and that status is stored.
        Intent bad = await(ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("bad.json", bad.getStringExtra(EXTRA_FILENAME));
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(context));
    }

    // a file that is not a playlist: the loader fails
    private void writeBadFile() throws IOException {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Text that the loader cannot read as a playlist.
            out.write("not a playlist".getBytes("UTF-8"));
        }
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThem() throws Exception {
        // An expand works on the current playlist, so one is set first.
        setCurrentPlaylist(playlist());

        start(expand("expanded.json"));

        assertEquals("mix", await(ACTION_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Mix", expanded.title);
        // AudioService is handed the same object, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = context.getResources().getStringArray(R.array.playlist_track_types);
        // The one fixture track is gone: there is one track per entry of the files array, each
        // field taken from the same index of its array.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertEquals(titles[i], track.name);
            assertEquals(files[i], track.url);
            assertEquals(descriptions[i], track.description);
            assertEquals(types[i], track.type);
        }

        // EXTRA_SAVE_AFTER_EXPANDING makes the expand end with a save, so SAVED follows EXPANDED
        // and the stored status is SAVED.
        assertEquals("expanded.json", await(ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(context.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
    }

    @Test
    public void saveWritesAFileThatLoadsBack() throws Exception {
        setCurrentPlaylist(playlist());

        start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "save.json"));

        assertEquals("save.json", await(ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        PlaylistLoader loader = new PlaylistLoader();
        // load then read gives back the playlist as it was written to the file.
        loader.load(context, "save.json");
        Playlist back = loader.read(context);
        assertEquals("mix", back.id);
        assertEquals("Mix", back.title);
        assertEquals("One", back.tracks.get(0).name);
        assertEquals("http://localhost/one.mp3", back.tracks.get(0).url);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistReportErrors() throws Exception {
        // setUp cleared the current playlist, so the expand has nothing to work on and reports
        // ERROR_EXPANDING.
        start(expand("none.json"));
        assertEquals("ERROR_EXPANDING", await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));

        start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "none.json"));
        // A save with no playlist reports ERROR_SAVING and writes no file.
        assertEquals("ERROR_SAVING", await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        // the load is held where it hands the read playlist to AudioService
        new PlaylistLoader(playlist()).save(context, "saved.json");
        // The test thread holds the class monitor for the whole block, so the worker waits for it;
        // the cancel's onStartCommand runs on this same thread while the lock is held.
        synchronized (AudioService.class) {
            start(createLoadIntent(context, "saved.json"));
            awaitBlockedWorker();
            start(intent(ACTION_CANCEL));
        }
        // The error arrives only after the block has released the lock and the worker has gone on.
        assertEquals("CANCELLED_LOADING", await(ACTION_ERROR).getStringExtra(EXTRA_STATUS));

        // a new service; the expand is held while it reads the string arrays
        service.destroy();
        service = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
        setCurrentPlaylist(playlist());
        // The service's own AssetManager is the lock held here.
        synchronized (service.get().getResources().getAssets()) {
            start(expand("cancelled.json"));
            awaitBlockedWorker();
            start(intent(ACTION_CANCEL));
        }
        Intent error = await(ACTION_ERROR);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertEquals("mix", error.getStringExtra(EXTRA_PLAYLIST_ID));
        // The cancelled expand leaves the playlist with its one track and saves no file.
        assertEquals(1, getCurrentPlaylist().tracks.size());
        assertFalse(context.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void statusQueriesReportTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(context));
        // Nothing has been stored yet, so the status reads UNKNOWN.
        Object[][] cases = {
            // stored status, isLoadingOrExpanding, isExpanding, isSavingOrExpanding
            {PlaylistStatus.LOADING, true, false, false},
            {PlaylistStatus.EXPANDING, true, true, true},
            {PlaylistStatus.SAVING, false, false, true},
            {PlaylistStatus.SAVED, false, false, false},
        };
        for (Object[] c : cases) {
            // The status is written straight into the service's preferences under PREF_STATUS as
            // the enum name; commit writes at once, so the reads below see it.
            context.getSharedPreferences(
                    "com.priratra.djtiktok.offline.Audioplayer_1589443787_a0e31bffdc.PlaylistManager", 0)
                    .edit().putString(PREF_STATUS, c[0].toString()).commit();
            assertEquals(c[0], getStatus(context));
            assertEquals(c[1], isLoadingOrExpanding(context));
            assertEquals(c[2], isExpanding(context));
            assertEquals(c[3], isSavingOrExpanding(context));
        }
    }

    @Test
    public void oldPlaylistManagerLoadsASavedFile() throws Exception {
        new PlaylistLoader(playlist()).save(context, "saved.json");

        // Built with its load intent, so startCommand runs that load.
        ServiceController<PlaylistManager> old = Robolectric.buildService(PlaylistManager.class,
                PlaylistManager.createLoadIntent(context, "saved.json")).create().startCommand(0, 1);

        assertEquals("mix", await(OLD_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("One", PlaylistManager.getCurrentPlaylist().tracks.get(0).name);
        old.destroy();
    }

    @Test
    public void olderVersionsReportABadFileAndHandOnTheExpandedPlaylist() throws Exception {
        writeBadFile();
        // Each class gets its own load intent, playlist setter and status reader, since their
        // method names differ.
        checkOlderVersion(Audioplayer_1589442138_2e14ea3554_PlaylistManager.class,
                Audioplayer_1589442138_2e14ea3554_PlaylistManager.createLoadIntent(context, "bad.json"),
                Audioplayer_1589442138_2e14ea3554_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1589442138_2e14ea3554_PlaylistManager::getStatus);
        checkOlderVersion(Audioplayer_1589445940_ecf77cc03c_PlaylistManager.class,
                Audioplayer_1589445940_ecf77cc03c_PlaylistManager.createLoadIntent(context, "bad.json"),
                Audioplayer_1589445940_ecf77cc03c_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1589445940_ecf77cc03c_PlaylistManager::getStatus);
        checkOlderVersion(Audioplayer_1598773051_5d25eacb0f_PlaylistManager.class,
                Audioplayer_1598773051_5d25eacb0f_PlaylistManager.createLoadIntent(context, "bad.json"),
                Audioplayer_1598773051_5d25eacb0f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1598773051_5d25eacb0f_PlaylistManager::getStatus);
        checkOlderVersion(Audioplayer_1598773912_f4a627b9e4_PlaylistManager.class,
                Audioplayer_1598773912_f4a627b9e4_PlaylistManager.createLoadIntent(context, "bad.json"),
                Audioplayer_1598773912_f4a627b9e4_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1598773912_f4a627b9e4_PlaylistManager::readStatus);
        checkOlderVersion(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "bad.json"),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::readStatus);
    }

    // a load of the bad file ends in ERROR_LOADING; an expand hands AudioService its result
    private void checkOlderVersion(Class<? extends IntentService> type, Intent load,
            Consumer<Playlist> setPlaylist, Function<ContextWrapper, PlaylistStatus> status)
            throws InterruptedException {
        // Starts a load of the bad file, written before the calls, with start id 1.
        ServiceController<? extends IntentService> old =
                Robolectric.buildService(type, load).create().startCommand(0, 1);
        // The status is read from storage rather than from a broadcast, so this polls it.
        awaitTrue(() -> status.apply(context) == PlaylistStatus.ERROR_LOADING);

        setPlaylist.accept(playlist());
        // The expand is expected to set AudioService.playlist; passing null here first means the
        // wait below does not pass on a playlist left by an earlier step.
        AudioService.onPlaylistLoaded(null);
        // The expand action is the load action with "LOAD" replaced by "EXPAND", so a load action
        // "x.LOAD" gives "x.EXPAND"; the intent is aimed at the class under test and gets start id
        // 2.
        old.withIntent(expand("").setClass(context, type)
                .setAction(load.getAction().replace("LOAD", "EXPAND"))).startCommand(0, 2);
        awaitTrue(() -> AudioService.playlist != null);
        // The handed-over playlist has one track per entry of the files array.
        assertEquals(context.getResources().getStringArray(R.array.playlist_files).length,
                AudioService.playlist.tracks.size());
        old.destroy();
    }

    /**
     * Plain polling with a 10 second limit; unlike await it never idles the main looper, so it
     * only suits state written off the main thread.
     */
    private static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static Playlist playlist() {
        // A new instance on each call, so no test changes another's fixture.
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.title = "Mix";
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.mp3", "first", "audio/mpeg"));
        return playlist;
    }

    private Intent intent(String action) {
        // Aimed explicitly at AudioplayerPlaylistManager.
        return new Intent(action, null, context, AudioplayerPlaylistManager.class);
    }

    private Intent expand(String filename) {
        // The four array ids give the track fields, filename names the file, and the flag asks for
        // a save once the expand ends.
        return intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    // onStartCommand on the main thread, as startService does
    private void start(Intent intent) {
        // Each intent gets the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    // the next broadcast of that action, delivered on the main looper
    private Intent await(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // The list is removed from only right before returning, so the loop is never continued
            // after a change.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
            // Idling the main looper delivers broadcasts that the worker thread posted since the
            // last pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no broadcast " + action);
    }

    // waits until the service's worker thread waits for a lock the test holds
    private static void awaitBlockedWorker() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The worker thread of an IntentService is named "IntentService[" plus the name
                // given to the service; BLOCKED means it is waiting for a monitor, such as the one
                // the test holds.
                if (thread.getName().equals("IntentService[Audioplayer_1589443787_a0e31bffdc_PlaylistManager]")
                        && thread.getState() == Thread.State.BLOCKED) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        // Fails after 10 seconds if the worker never waits on the lock.
        throw new AssertionError("the worker did not block");
    }
}
