package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4$17
  implements InfoListener
{
  final Audioplayer_1598773912_f4a627b9e4 this$0;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4$17(Audioplayer_1598773912_f4a627b9e4 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  /**
   * Title and path always come from the item. A null trackInfo leaves artist, album and year
   * empty, and the comment is cleared either way. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1598773912_f4a627b9e4.access$5300(this$0);
    this$0.trackTitle = item.title;
    if(trackInfo != null)
    {
	    this$0.trackArtist = trackInfo.artist;
	    this$0.trackAlbum = trackInfo.album;
	    this$0.trackYear = trackInfo.year;
    }
    else
    {
    	this$0.trackArtist = "";
    	this$0.trackAlbum = "";
    	this$0.trackYear = "";
    }
    
    this$0.trackComment = "";
    this$0.trackPath = item.path;
    Audioplayer_1598773912_f4a627b9e4.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1598773912_f4a627b9e4.access$5500(this$0);
    this$0.showDialog(2);
  }
}
