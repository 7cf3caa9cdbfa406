package com.priratra.djtiktok.offline;

/**
 * Name and url always come from the item. A null trackInfo leaves artist and album empty
 * instead of null.
 */
class TrackInfoListener implements InfoListener {
    private AudioItem audioItem;
    final AudioplayerActivity activity;

    TrackInfoListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.finishTrackInfoRequest(activity);
        activity.trackName = audioItem.name;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        // Every track field is set before applyTrackInfo and before trackInfoReady goes
        // true, so the display and dialog 2 see complete values.
        AudioplayerActivity.applyTrackInfo(activity);
        activity.trackInfoReady = true;
        AudioplayerActivity.updateTrackInfoState(activity);
        activity.showDialog(2);
    }
}
