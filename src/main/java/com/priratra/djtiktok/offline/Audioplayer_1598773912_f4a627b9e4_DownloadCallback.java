/*
 * Hands one track's download outcome to the activity that started it, pairing each result with the
 * item given at construction.
 */
package com.priratra.djtiktok.offline;

final class Audioplayer_1598773912_f4a627b9e4_DownloadCallback
  implements Downloader.DownloadCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1598773912_f4a627b9e4_DownloadCallback(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onDownloadError(String message, int code)
  {
    // Only codes -3 and -1 store the message in downloadError; other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.downloadError = message;
  }

  @Override
  public final void onDownloadResult(DownloadResult downloadResult)
  {
    // Passing the stored item lets the activity match this result to its track.
    activity.handleDownloadResult(item, downloadResult);
  }
}
