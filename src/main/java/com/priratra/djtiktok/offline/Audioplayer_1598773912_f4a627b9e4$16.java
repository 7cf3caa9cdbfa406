package com.priratra.djtiktok.offline;

/**
 * Download callback tied to the item the download was started for.
 */
final class Audioplayer_1598773912_f4a627b9e4$16
  implements Downloader.DownloadCallback
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onDownloadError(String message, int id)
  {
    // Only ids -3 and -1 store the message in downloadError; other ids are ignored.
    if ((id == -3) || (id == -1))
      this$0.downloadError = message;
  }

  @Override
  public final void onDownloadResult(DownloadResult downloadResult)
  {
    // Hands the result back to the activity together with its item.
    this$0.handleDownloadResult(item, downloadResult);
  }
}
