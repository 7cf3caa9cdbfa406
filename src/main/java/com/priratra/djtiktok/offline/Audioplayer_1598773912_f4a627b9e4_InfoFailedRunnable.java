/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text; the activity's
 * track fields and trackInfoReady are left as they were, and finishTrackInfoRequest is not called.
 */
package com.priratra.djtiktok.offline;

import android.widget.Toast;

final class Audioplayer_1598773912_f4a627b9e4_InfoFailedRunnable
  implements Runnable
{
  final AudioplayerActivity activity;

  Audioplayer_1598773912_f4a627b9e4_InfoFailedRunnable(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
