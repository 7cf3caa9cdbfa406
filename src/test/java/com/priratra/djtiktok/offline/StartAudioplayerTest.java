/*
 * Starts AudioplayerActivity through Robolectric with no current playlist. It then drives
 * AppServices until the track list shows three rows and the playlist file exists. Finally it
 * checks the row names and that the file is not empty. rows() lays the list out at 1080 x 1920 px
 * and reads each child's text1 view.
 */
package com.priratra.djtiktok.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the launcher activity as Android would on a first run, lets the playlist
 * service build the built-in playlist, and prints the track names the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAudioplayerTest {

    /** The names the track list shows, laid out at the screen's size. */
    static List<String> rows(AudioplayerActivity activity) {
        // Assumes the content frame's first child is the RecyclerView; any other view there fails
        // the cast.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        // A RecyclerView creates child views only in a layout pass, and only the rows that fit the
        // 1920 px height are counted.
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsTheBuiltInPlaylist() {
        // Clearing the static current playlist makes the activity start as on a first run, not
        // from an earlier test's state.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AppServices services = new AppServices();
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        // runUntil keeps running work until both the three rows and the saved playlist file are
        // present.
        services.runUntil(() -> rows(activity).size() == 3
                && activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        for (String name : rows(activity)) {
            System.out.println(name);
        }
        assertEquals(Arrays.asList("Morning Beat", "Night Drive", "Club Loop"), rows(activity));
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).length() > 0);
        controller.destroy();
        services.destroyAll();
    }
}
