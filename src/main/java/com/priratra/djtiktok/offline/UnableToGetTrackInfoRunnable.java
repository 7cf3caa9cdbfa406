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
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
