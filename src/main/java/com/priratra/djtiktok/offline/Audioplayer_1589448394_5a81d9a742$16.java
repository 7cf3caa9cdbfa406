package com.priratra.djtiktok.offline;

/**
 * Passes download results to the activity. Only errors -3 and -1 record the message in downloadError,
 * and other errors are ignored.
 */
final class Audioplayer_1589448394_5a81d9a742$16 implements Downloader.DownloadCallback {
	final AudioplayerActivity owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742$16(AudioplayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onDownloadResult(DownloadResult success) {
		owner.handleDownloadResult(item, success);
	}
	@Override
	public final void onDownloadError(String url, int error) {
		if(error == -3
			|| error == -1) {
			owner.downloadError = url;
		}
	}
}
