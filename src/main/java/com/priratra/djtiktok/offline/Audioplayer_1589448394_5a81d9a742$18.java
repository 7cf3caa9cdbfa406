package com.priratra.djtiktok.offline;

/**
 * Works like the $17 listener but with no track info: playback stops first, then every metadata
 * field is left empty.
 */
final class Audioplayer_1589448394_5a81d9a742$18 implements Runnable {
	final Audioplayer_1589448394_5a81d9a742 owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742$18(Audioplayer_1589448394_5a81d9a742 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1589448394_5a81d9a742.resetTrackInfo(owner);
		Audioplayer_1589448394_5a81d9a742.stopPlayback(owner);
		owner.trackTitle = item.title;
		owner.artistName = "";
		owner.albumName = "";
		owner.genreName = "";
		owner.extraInfo = "";
		owner.trackUrl = item.url;
		Audioplayer_1589448394_5a81d9a742.refreshTrackView(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
