/*
 * Hands a finished download's result to the activity with the item it belongs to; on error it
 * keeps the message only for codes -3 and -1, leaving downloadError unchanged otherwise.
 */
package com.priratra.djtiktok.offline;

class TrackDownloadCallback implements Downloader.DownloadCallback {
    private AudioItem audioItem;
    final AudioplayerActivity activity;

    TrackDownloadCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        activity.handleDownloadResult(this.audioItem, downloadResult);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        if (code == -3 || code == -1) activity.downloadError = message;
    }
}
