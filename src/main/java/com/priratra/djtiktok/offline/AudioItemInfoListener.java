/*
 * Receives the track info result for one audio item and copies it into the activity's track
 * fields. Title, artist and album come from the info, or are empty when it is null, while url and
 * name always come from the item, before dialog 3 gives way to dialog 2.
 */
package com.priratra.djtiktok.offline;

final class AudioItemInfoListener implements InfoListener {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioItemInfoListener(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      AudioplayerActivity.finishTrackInfoRequest(activity);
      activity.trackUrl = item.url;
      if (info != null) {
         activity.trackTitle = info.title;
         activity.trackArtist = info.artist;
         activity.trackAlbum = info.album;
      } else {
         activity.trackTitle = "";
         activity.trackArtist = "";
         activity.trackAlbum = "";
      }
      // The comment is reset to empty whichever branch ran.
      activity.trackComment = "";
      activity.trackName = item.name;
      AudioplayerActivity.applyTrackInfo(activity);
      activity.trackInfoReady = true;
      AudioplayerActivity.updateTrackInfoState(activity);
      activity.showDialog(2);
   }
}
