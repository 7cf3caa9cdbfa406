package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4$18
  implements Runnable
{
  final Audioplayer_1598773912_f4a627b9e4 this$0;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4$18(Audioplayer_1598773912_f4a627b9e4 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1598773912_f4a627b9e4.access$5300(this$0);
    Audioplayer_1598773912_f4a627b9e4.access$5500(this$0);
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackComment = "";
    this$0.trackPath = item.path;
    Audioplayer_1598773912_f4a627b9e4.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
