package com.priratra.djtiktok.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity audioPlayer;
	AudioplayerActivity$19(
			AudioplayerActivity audioplayerActivity) {
		audioPlayer = audioplayerActivity;
	}
	
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
	}
}
