/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info text, leaving every
 * track field untouched.
 */
package com.priratra.djtiktok.offline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
   final AudioplayerActivity activity;

   UnableToGetTrackInfoRunnable(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
