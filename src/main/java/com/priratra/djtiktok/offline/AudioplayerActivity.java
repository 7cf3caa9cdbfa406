/*
 * Work flows through broadcasts and callbacks on the UI thread. onCreate registers
 * playlistReceiver and asks AudioplayerPlaylistManager to load PLAYLIST_FILENAME. NOT_LOADED leads
 * to an expand request, while LOADED and EXPANDED copy the manager's current playlist into tracks
 * and redraw. A tap starts a Downloader on CACHE_FILENAME whose callback writes the item's path
 * and redraws its row. A long press starts one track info lookup at a time: dialog 3 shows while
 * it runs, then a callback fills the track fields, applyTrackInfo joins them into trackInfoText,
 * updateTrackInfoState sets the title and dialog 2 shows the text.
 */
package com.priratra.djtiktok.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the playlist's tracks, downloads a track on tap and shows its info on long
 * press. The playlist comes from AudioplayerPlaylistManager; on the first run it is built from the
 * app's arrays and saved.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Both the load request in onCreate and the first-run expand request name this file, the
     * expand request as its save target.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Every download gets this cache file name through Downloader.
     */
    static final String CACHE_FILENAME = "audio_cache.json";

    // last download error message
    String downloadError;

    // track info shown by dialog 2
    String trackUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackName;
    /**
     * Cleared when a lookup starts and set by the callbacks once the fields are filled; with no
     * lookup running, the title shows trackName only while this is true.
     */
    boolean trackInfoReady;

    // a track info lookup is running
    private boolean trackInfoRunning;

    // text of dialog 2
    private String trackInfoText = "";

    /**
     * Rows of the adapter, refilled as a whole on each loaded or expanded broadcast. AudioItem
     * keeps Object.equals, so indexOf finds rows by identity.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track list
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        // listen to the playlist service
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An intent's categories must all appear in the filter, so a broadcast sent with
        // CATEGORY_DEFAULT matches only because it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so a result broadcast from the service's worker
        // cannot arrive before a receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // load the saved playlist
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep
        // holding the receiver and, through it, this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // first run: build the built-in playlist and save it
                Playlist playlist = new Playlist();
                playlist.id = getString(R.string.playlist_id);
                playlist.title = getString(R.string.playlist_title);
                // The new playlist is made current before the expand request is sent, and a later
                // LOADED or EXPANDED broadcast reads whatever is current from the manager.
                AudioplayerPlaylistManager.setCurrentPlaylist(playlist);

                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                        AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                // Asks for the expanded playlist to be saved under PLAYLIST_FILENAME, the file
                // onCreate loads.
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // loaded or expanded
                Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the list empty; the whole set is redrawn because
                // any row may have changed.
                tracks.clear();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    // download a track into the cache
    private void downloadTrack(AudioItem item) {
        // Each tap builds a new Downloader, and the callback keeps the item so the result lands on
        // the tapped track.
        new Downloader(this, CACHE_FILENAME).download(item, new AudioItemDownloadCallback(this, item));
    }

    final void handleDownloadResult(AudioItem item, DownloadResult result) {
        if (result.success) {
            item.path = result.path;
            // indexOf gives -1 when the list was refilled after the tap; the item still gets its
            // path, but no row is redrawn.
            int position = tracks.indexOf(item);
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            }
        } else {
            // downloadError holds the message of the last error with code -3 or -1, possibly from
            // an earlier download, and is null if no such error has come yet.
            Toast.makeText(this, downloadError, Toast.LENGTH_LONG).show();
        }
    }

    // look up a track's info and show it in dialog 2
    private void requestTrackInfo(final AudioItem item) {
        // A long press while a lookup runs is ignored; every completion path calls
        // finishTrackInfoRequest so the next one can start.
        if (trackInfoRunning) {
            return;
        }
        trackInfoRunning = true;
        // trackInfoRunning is checked first, so the title now reads getting_track_info. Clearing
        // trackInfoReady makes a failed lookup fall back to app_name instead of the previous
        // track's name.
        trackInfoReady = false;
        updateTrackInfoState(this);
        showDialog(3);

        // not downloaded: only the item's own fields
        final String path = item.path;
        if (path == null) {
            // Called on the UI thread, runOnUiThread runs the runnable at once, so dialog 3 is
            // removed right after it was shown.
            runOnUiThread(new AudioItemInfoRunnable(this, item));
            return;
        }

        // read the file's tags in the background
        new Thread(() -> {
            try {
                TrackInfo info = readTrackInfo(path);
                runOnUiThread(() -> new AudioItemInfoListener(this, item).onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    finishTrackInfoRequest(this);
                    updateTrackInfoState(this);
                    new UnableToGetTrackInfoRunnable(this).run();
                });
            }
        }).start();
    }

    // tags of a local file, null when it has none
    private static TrackInfo readTrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // All three tags missing gives null, which the listener shows as empty fields.
            if (title == null && artist == null && album == null) {
                return null;
            }
            return new TrackInfo(title, artist, album);
        } finally {
            // release runs on every path, and an exception from it is dropped so it cannot replace
            // the returned value or the pending exception.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    // the running lookup is over, another may start
    static void finishTrackInfoRequest(AudioplayerActivity activity) {
        activity.trackInfoRunning = false;
    }

    // put the track fields into the text of dialog 2
    static void applyTrackInfo(AudioplayerActivity activity) {
        // Fields join in a fixed order with newlines, skipping null or empty ones so no blank
        // lines appear: name "A", empty title, artist "B" and url "u" give A, B and u on three
        // lines.
        StringBuilder text = new StringBuilder();
        String[] fields = {activity.trackName, activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackComment, activity.trackUrl};
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    // the title tells whether a lookup runs, and names the track whose info is ready
    static void updateTrackInfoState(AudioplayerActivity activity) {
        // A running lookup wins over a ready one, so the progress title stays until
        // finishTrackInfoRequest clears the flag.
        if (activity.trackInfoRunning) {
            activity.setTitle(R.string.getting_track_info);
        } else if (activity.trackInfoReady) {
            activity.setTitle(activity.trackName);
        } else {
            activity.setTitle(R.string.app_name);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds a dialog through this method only the first time for an id, so each
        // completion removes dialog 3 to have it rebuilt for the next lookup.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            // trackInfoText is read here, when the dialog is built, so it must be set before
            // showDialog(2).
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    // built anew for each lookup, so it shows that lookup's text
                    .setOnDismissListener(dialog -> removeDialog(2))
                    .create();
        }
        return super.onCreateDialog(id);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TrackHolder(View view) {
            super(view);
            // simple_list_item_1 holds a single TextView with id text1.
            text = view.findViewById(android.R.id.text1);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            // A set path marks the row with the downloaded_track string, formatted with the name.
            holder.text.setText(item.path == null ? item.name
                    : getString(R.string.downloaded_track, item.name));
            // Listeners are set on every bind because holders are reused for other positions; each
            // lambda keeps the item of this bind.
            holder.itemView.setOnClickListener(view -> downloadTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                // Returning true consumes the long press, so the click that downloads is not also
                // fired.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Passes a download's outcome for item back to the activity.
     */
    static final class ItemDownloadCallback implements Downloader.DownloadCallback {
        final AudioItem item;
        final AudioplayerActivity audioPlayer;
        ItemDownloadCallback(
                AudioplayerActivity audioplayerActivity,
                AudioItem audioItem) {
            audioPlayer = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void onDownloadResult(DownloadResult downloadResult) {
            // The item given at construction, not a row position, identifies the track, so a
            // refill of the list does not send the result to another row.
            this.audioPlayer.handleDownloadResult(item, downloadResult);
        }

        @Override
        public final void onDownloadError(String message, int code) {
            // Only codes -3 and -1 store the message; any other code is dropped.
            if (code == -3 || code == -1)
            {
                audioPlayer.downloadError = message;
            }
        }
    }

    /**
     * Fills the activity's info fields for item from the track info lookup and shows dialog 2.
     */
    static final class ItemInfoListener implements InfoListener {
        final AudioItem item;
        final AudioplayerActivity audioPlayer;
        ItemInfoListener(
                AudioplayerActivity audioplayerActivity,
                AudioItem audioItem) {
            audioPlayer = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // finishTrackInfoRequest runs before updateTrackInfoState, so the title shows
            // trackName rather than getting_track_info.
            audioPlayer.removeDialog(3);
            AudioplayerActivity.finishTrackInfoRequest(audioPlayer);
            audioPlayer.trackName = item.name;
            // A null trackInfo clears title, artist and album, so no values from an earlier track are
            // shown.
            if(trackInfo != null)
            {
                audioPlayer.trackTitle = trackInfo.title;
                audioPlayer.trackArtist = trackInfo.artist;
                audioPlayer.trackAlbum = trackInfo.album;
            }
            else
            {
                audioPlayer.trackTitle = "";
                audioPlayer.trackArtist = "";
                audioPlayer.trackAlbum = "";
            }
            audioPlayer.trackComment = "";
            audioPlayer.trackUrl = item.url;
            AudioplayerActivity.applyTrackInfo(audioPlayer);
            // Set before updateTrackInfoState so it sees the info as ready.
            audioPlayer.trackInfoReady = true;
            AudioplayerActivity.updateTrackInfoState(audioPlayer);
            // Shown after applyTrackInfo because onCreateDialog reads trackInfoText when it builds
            // dialog 2.
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Fills the info fields with only the item's name and url, leaving the other fields empty, then
     * shows dialog 2.
     */
    static final class ItemInfoRunnable implements Runnable {
        final AudioItem item;
        final AudioplayerActivity audioPlayer;
        ItemInfoRunnable(
                AudioplayerActivity audioplayerActivity,
                AudioItem audioItem) {
            audioPlayer = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same order as ItemInfoListener with null info: close the progress dialog, clear the
            // flag, fill the fields, build the text, then set the title and show dialog 2.
            audioPlayer.removeDialog(3);
            AudioplayerActivity.finishTrackInfoRequest(audioPlayer);
            audioPlayer.trackName = item.name;
            audioPlayer.trackTitle = "";
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackComment = "";
            audioPlayer.trackUrl = item.url;
            AudioplayerActivity.applyTrackInfo(audioPlayer);
            audioPlayer.trackInfoReady = true;
            AudioplayerActivity.updateTrackInfoState(audioPlayer);
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast saying track info could not be fetched.
     */
    static final class InfoFailedRunnable implements Runnable {
        final AudioplayerActivity audioPlayer;
        InfoFailedRunnable(
                AudioplayerActivity audioplayerActivity) {
            audioPlayer = audioplayerActivity;
        }

        @Override
        public final void run() {
            // Leaves trackInfoRunning and the title to its caller; only the progress dialog and
            // the toast are handled here.
            audioPlayer.removeDialog(3);
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
