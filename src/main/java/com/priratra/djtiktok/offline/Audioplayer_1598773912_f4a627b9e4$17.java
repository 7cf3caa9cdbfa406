package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4$17
  implements InfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  /**
   * Name and url always come from the item. A null trackInfo leaves artist and album
   * empty, and the comment is cleared either way. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.finishTrackInfoRequest(this$0);
    this$0.trackName = item.name;
    if(trackInfo != null)
    {
	    this$0.trackArtist = trackInfo.artist;
	    this$0.trackAlbum = trackInfo.album;
    }
    else
    {
    	this$0.trackArtist = "";
    	this$0.trackAlbum = "";
    }
    
    this$0.trackComment = "";
    this$0.trackUrl = item.url;
    AudioplayerActivity.applyTrackInfo(this$0);
    this$0.trackInfoReady = true;
    AudioplayerActivity.updateTrackInfoState(this$0);
    this$0.showDialog(2);
  }
}
