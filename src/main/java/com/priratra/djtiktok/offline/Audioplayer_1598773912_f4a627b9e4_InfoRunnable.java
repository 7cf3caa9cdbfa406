/*
 * Closes dialog 3 and calls finishTrackInfoRequest, then sets the track name and url from the item
 * with empty artist, album and comment, calls applyTrackInfo once all five are set, sets
 * trackInfoReady before updateTrackInfoState, and shows dialog 2.
 */
package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4_InfoRunnable
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4_InfoRunnable(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.finishTrackInfoRequest(activity);
    activity.trackName = item.name;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackComment = "";
    activity.trackUrl = item.url;
    AudioplayerActivity.applyTrackInfo(activity);
    activity.trackInfoReady = true;
    AudioplayerActivity.updateTrackInfoState(activity);
    activity.showDialog(2);
  }
}
