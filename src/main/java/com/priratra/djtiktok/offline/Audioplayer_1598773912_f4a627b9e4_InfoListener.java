package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4_InfoListener
  implements InfoListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4_InfoListener(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  /**
   * Name and url always come from the item. A null trackInfo leaves artist and album
   * empty, and the comment is cleared either way. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    AudioplayerActivity.finishTrackInfoRequest(activity);
    activity.trackName = item.name;
    if(trackInfo != null)
    {
	    activity.trackArtist = trackInfo.artist;
	    activity.trackAlbum = trackInfo.album;
    }
    else
    {
    	activity.trackArtist = "";
    	activity.trackAlbum = "";
    }
    
    activity.trackComment = "";
    activity.trackUrl = item.url;
    AudioplayerActivity.applyTrackInfo(activity);
    activity.trackInfoReady = true;
    AudioplayerActivity.updateTrackInfoState(activity);
    activity.showDialog(2);
  }
}
