/*
 * Sets the activity's track fields for one audio item without any track info: url and name come
 * from the item, and all text fields are empty. It makes the same dialog and update calls in the
 * same order as the info listener, so later steps see the same state either way.
 */
package com.priratra.djtiktok.offline;

final class AudioItemInfoRunnable implements Runnable {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioItemInfoRunnable(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fills the same fields as a null info result.
    */
   @Override
   public final void run() {
      activity.removeDialog(3);
      AudioplayerActivity.finishTrackInfoRequest(activity);
      activity.trackUrl = item.url;
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackComment = "";
      activity.trackName = item.name;
      AudioplayerActivity.applyTrackInfo(activity);
      activity.trackInfoReady = true;
      AudioplayerActivity.updateTrackInfoState(activity);
      activity.showDialog(2);
   }
}
