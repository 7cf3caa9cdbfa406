package com.priratra.djtiktok.offline;

/**
 * Tags read from a track's local file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
