package com.priratra.djtiktok.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistLoader keeps it in a JSON file in the app's
 * private storage; PlaylistExpander builds its tracks from the app's string arrays.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String category;
    String author;
    String coverImage;
    List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Loads or saves one playlist file: a JSON object with the save time ("saved"), the
     * playlist's details and its tracks. The services run it on their worker thread and cancel it
     * from the main thread by setting state.
     */
    static class PlaylistLoader {
        enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile LoadState state = LoadState.PENDING;
        // when the loaded file was saved
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // reads the file and its save time; a missing file throws FileNotFoundException
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;

            // read the file until done or cancelled
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                int count;
                while (state != LoadState.CANCELLED && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                return;
            }

            // parse it; a bad file fails
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("saved");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        // the playlist of the file that load read
        Playlist read(Context context) throws IOException {
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.author = json.optString("author", null);
            result.coverImage = json.optString("coverImage", null);

            // add its tracks
            try {
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("name", null),
                            item.optString("url", null), item.optString("description", null),
                            item.optString("type", null));
                    track.path = item.optString("path", null);
                    result.tracks.add(track);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return result;
        }

        // writes the save time and the playlist to the file
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject file = new JSONObject();
                file.put("saved", System.currentTimeMillis());
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                file.put("description", playlist.description);
                file.put("category", playlist.category);
                file.put("author", playlist.author);
                file.put("coverImage", playlist.coverImage);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("name", track.name);
                    item.put("url", track.url);
                    item.put("description", track.description);
                    item.put("type", track.type);
                    item.put("path", track.path);
                    items.put(item);
                }
                file.put("tracks", items);

                // write it to the app-private file
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a copy of a playlist with one track per file of the given arrays. The services run
     * it on their worker thread and cancel it from the main thread.
     */
    static class PlaylistExpander {
        String title;
        String description;
        String category;
        String author;
        String coverImage;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // one track per file: its title, url, description and type; stops when cancelled
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        // the expanded playlist, or null when cancelled
        Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
