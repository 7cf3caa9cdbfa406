package com.priratra.djtiktok.offline;

/**
 * Keeps the playlist that playback works from. The playlist services call it from their worker
 * threads when a playlist is loaded or expanded.
 */
public class AudioService {

    // the playlist that playback works from
    static Playlist playlist;

    // a loaded playlist is the one to play
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // playback goes on from the expanded playlist, with its added tracks
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
