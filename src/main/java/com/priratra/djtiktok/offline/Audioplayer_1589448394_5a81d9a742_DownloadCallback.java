package com.priratra.djtiktok.offline;

/**
 * Passes download results to the activity. Only errors -3 and -1 record the message in downloadError,
 * and other errors are ignored.
 */
final class Audioplayer_1589448394_5a81d9a742_DownloadCallback implements Downloader.DownloadCallback {
	final AudioplayerActivity owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742_DownloadCallback(AudioplayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		owner.handleDownloadResult(item, downloadResult);
	}
	@Override
	public final void onDownloadError(String message, int code) {
		if(code == -3
			|| code == -1) {
			owner.downloadError = message;
		}
	}
}
