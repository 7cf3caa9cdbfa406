/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, changing no track
 * fields.
 */
package com.priratra.djtiktok.offline;

import android.widget.Toast;

class TrackInfoFailedRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoFailedRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
