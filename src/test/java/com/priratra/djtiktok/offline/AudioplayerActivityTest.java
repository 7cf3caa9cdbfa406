/*
 * Tests AudioplayerActivity against a local HTTP server that serves TRACK at "/a.mp3" and a 404
 * for every other path. setUp saves a two-track playlist under the activity's playlist file name
 * and clears the current playlist, so the activity has to read that file. The cache service is
 * created before the activity so the activity's bindService reaches it. Tests tap or long-press
 * rows of the activity's RecyclerView and use AppServices.runUntil to run services and the main
 * looper until the expected state shows. Tag lookups use ShadowMediaMetadataRetriever data
 * registered for a path set on the item, so no real audio file is needed.
 */
package com.priratra.djtiktok.offline;

import static com.priratra.djtiktok.offline.StartAudioplayerTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * A short fixed body, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] TRACK = {'I', 'D', '3', 1, 2, 3, 4, 5};

    private HttpServer server;
    private String base;
    private final AppServices services = new AppServices();
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path "/a.mp3" is found; "/gone.mp3" gets a 404 with no body.
            boolean found = exchange.getRequestURI().getPath().equals("/a.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(TRACK);
                }
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        // a playlist saved earlier, whose tracks this server serves
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.title = "Saved";
        playlist.tracks.add(new AudioItem("Served", base + "/a.mp3", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Missing", base + "/gone.mp3", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(
                org.robolectric.RuntimeEnvironment.getApplication(),
                AudioplayerActivity.PLAYLIST_FILENAME);
        // With no current playlist the activity has to read the saved file, which the first test
        // checks through the FRESH status.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        // Created before the activity so its bind reaches this instance.
        services.cacheService();
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        // Setup is done once both saved tracks are shown as rows.
        services.runUntil(() -> rows(activity).size() == 2);
    }

    @After
    public void tearDown() {
        controller.destroy();
        services.destroyAll();
        server.stop(0);
    }

    private AudioItem item(int position) {
        return AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    private RecyclerView list() {
        // The content view's first child is taken to be the list; the cast fails if it is anything
        // else.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing AlertDialog before its message is read.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void secondStartLoadsThePlaylistFromItsFile() {
        assertEquals(Arrays.asList("Served", "Missing"), rows(activity));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(activity));
    }

    @Test
    public void tapDownloadsTheTrackAndMarksItsRow() throws IOException {
        list().getChildAt(0).performClick();
        // The tap starts a download; the item's path is set once the result has reached the
        // activity.
        services.runUntil(() -> item(0).path != null);

        assertArrayEquals(TRACK, Files.readAllBytes(new File(item(0).path).toPath()));
        // The row text gains "(downloaded)" once the file is there.
        assertEquals("Served (downloaded)", rows(activity).get(0));
    }

    @Test
    public void failedDownloadToastsTheKeptMessage() {
        // Row 1 points at "/gone.mp3", which the server answers with a 404.
        list().getChildAt(1).performClick();
        services.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertNotNull(activity.downloadError);
        assertFalse(activity.downloadError.isEmpty());
        // The toast shows the message kept in downloadError, and the item keeps a null path.
        assertEquals(activity.downloadError, ShadowToast.getTextOfLatestToast());
        assertEquals(null, item(1).path);
    }

    @Test
    public void longPressOnDownloadedTrackShowsItsTags() {
        String path = new File(activity.getFilesDir(), "tagged.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Setting the path makes the long press read tags from this path instead of treating the
        // track as not downloaded.
        item(0).path = path;

        list().getChildAt(0).performLongClick();
        services.runUntil(() -> activity.trackInfoReady);

        // One line each for name, title, artist, album and url.
        assertEquals("Served\nTitle\nArtist\nAlbum\n" + base + "/a.mp3", shownInfo());

        // OK closes dialog 2; the next long press shows that track's text
        Dialog shown = ShadowDialog.getLatestDialog();
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next long press waits until this dialog has closed.
        services.runUntil(() -> !shown.isShowing());
        list().getChildAt(1).performLongClick();
        services.runUntil(() -> activity.trackInfoReady);
        // With no path the message holds only the name and the url.
        assertEquals("Missing\n" + base + "/gone.mp3", shownInfo());
    }

    @Test
    public void longPressOnTrackNotDownloadedShowsNameAndUrl() {
        list().getChildAt(1).performLongClick();
        services.runUntil(() -> activity.trackInfoReady);

        assertEquals("Missing\n" + base + "/gone.mp3", shownInfo());
        // The long press also sets the activity title to the track name.
        assertEquals("Missing", activity.getTitle().toString());
    }

    @Test
    public void unreadableFileClosesProgressAndToasts() {
        String path = new File(activity.getFilesDir(), "broken.mp3").getPath();
        // Reading this path now throws, which sends the lookup down the failure path: dialog 3
        // removed and a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        item(0).path = path;

        list().getChildAt(0).performLongClick();
        services.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog 3 is gone after the failure.
        assertEquals(null, shadowOf(activity).getDialogById(3));

        // the failed lookup is over, so another can start
        list().getChildAt(1).performLongClick();
        // A second lookup runs to completion, so the failed one did not leave a lookup in
        // progress.
        services.runUntil(() -> activity.trackInfoReady);
        assertEquals("Missing\n" + base + "/gone.mp3", shownInfo());
    }
}
