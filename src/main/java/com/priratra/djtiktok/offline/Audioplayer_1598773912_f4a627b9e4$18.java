package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.finishTrackInfoRequest(this$0);
    this$0.trackName = item.name;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackUrl = item.url;
    AudioplayerActivity.applyTrackInfo(this$0);
    this$0.trackInfoReady = true;
    AudioplayerActivity.updateTrackInfoState(this$0);
    this$0.showDialog(2);
  }
}
