package com.priratra.djtiktok.offline;

/**
 * Shows the track without any lookup result: metadata is empty, and title and path come from the
 * item.
 */
class ShowTrackDialogRunnable implements Runnable {
    private AudioItem audioItem;
    final Audioplayer_1589443787_a0e31bffdc activity;

    ShowTrackDialogRunnable(Audioplayer_1589443787_a0e31bffdc activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishInfoRequest();
        // Runs before the track fields below are assigned.
        activity.updateTrackDisplay();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackGenre = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackPath = audioItem.path;
        activity.updateServiceConfig();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
