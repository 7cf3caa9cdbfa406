package com.priratra.djtiktok.offline;

/**
 * Forwards download events for one item to the activity.
 */
final class AudioItemDownloadCallback implements Downloader.DownloadCallback {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioItemDownloadCallback(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadResult(DownloadResult result) {
      activity.handleDownloadResult(item, result);
   }

   @Override
   public final void onDownloadError(String message, int code) {
      // the message is kept only for these two codes
      if (code == -3 || code == -1) {
         // Any other code leaves the previously kept message in place.
         activity.downloadError = message;
      }
   }
}
