package com.priratra.djtiktok.offline;

/**
 * Shows the track without any lookup result: metadata is empty, and name and url come from the
 * item.
 */
class ShowTrackDialogRunnable implements Runnable {
    private AudioItem audioItem;
    final AudioplayerActivity activity;

    ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.finishTrackInfoRequest(activity);
        activity.trackName = audioItem.name;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        AudioplayerActivity.applyTrackInfo(activity);
        activity.trackInfoReady = true;
        AudioplayerActivity.updateTrackInfoState(activity);
        activity.showDialog(2);
    }
}
