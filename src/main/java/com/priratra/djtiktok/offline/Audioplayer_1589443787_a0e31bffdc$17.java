package com.priratra.djtiktok.offline;

/**
 * Title and path always come from the item. A null trackInfo leaves artist, album and genre empty
 * instead of null.
 */
class TrackInfoListener implements InfoListener {
    private AudioItem audioItem;
    final Audioplayer_1589443787_a0e31bffdc activity;

    TrackInfoListener(Audioplayer_1589443787_a0e31bffdc activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.finishInfoRequest();
        activity.trackTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackGenre = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.trackPath = audioItem.path;
        // Every track field is set before the service config update and before trackInfoReady goes
        // true, so the display and dialog 2 see complete values.
        activity.updateServiceConfig();
        activity.trackInfoReady = true;
        activity.updateTrackDisplay();
        activity.showDialog(2);
    }
}
