package com.priratra.djtiktok.offline;

/**
 * Passes a download's outcome for item back to the activity.
 */
final class AudioplayerActivity$16 implements Downloader.DownloadCallback {
	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	AudioplayerActivity$16(
			AudioplayerActivity audioplayerActivity,
			AudioItem audioItem) {
		audioPlayer = audioplayerActivity;
		item = audioItem;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		this.audioPlayer.handleDownloadResult(item, downloadResult);
	}
	
	@Override
	public final void onDownloadError(String message, int key) {
		// Only codes -3 and -1 store the message; any other code is dropped.
		if (key == -3 || key == -1)
        {
			audioPlayer.downloadError = message;
        }
	}
}
