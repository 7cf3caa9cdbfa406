/*
 * Closes dialog 3 and calls finishTrackInfoRequest, then fills the activity's five track fields
 * from the item, calls applyTrackInfo only once all of them are set, sets trackInfoReady before
 * calling updateTrackInfoState, and finally shows dialog 2.
 */
package com.priratra.djtiktok.offline;

/**
 * Works like Audioplayer_1589448394_5a81d9a742_InfoListener but with no track info: every metadata
 * field is left empty.
 */
final class Audioplayer_1589448394_5a81d9a742_InfoRunnable implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742_InfoRunnable(AudioplayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioplayerActivity.finishTrackInfoRequest(owner);
		owner.trackName = item.name;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		AudioplayerActivity.applyTrackInfo(owner);
		owner.trackInfoReady = true;
		AudioplayerActivity.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
}
