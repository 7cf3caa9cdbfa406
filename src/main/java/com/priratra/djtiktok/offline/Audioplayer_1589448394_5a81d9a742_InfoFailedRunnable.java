/*
 * Runnable that, when run, removes the owner activity's dialog 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.priratra.djtiktok.offline;

import android.widget.Toast;

final class Audioplayer_1589448394_5a81d9a742_InfoFailedRunnable implements Runnable {
	final AudioplayerActivity owner;
	Audioplayer_1589448394_5a81d9a742_InfoFailedRunnable(AudioplayerActivity activity) {
		owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
