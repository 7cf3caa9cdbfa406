package com.priratra.djtiktok.offline;

final class Audioplayer_1589448394_5a81d9a742$17 implements InfoListener {
	final Audioplayer_1589448394_5a81d9a742 owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742$17(Audioplayer_1589448394_5a81d9a742 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Title and URL come from the item. With null info, artist, album and genre become empty
		// strings, not null.
		owner.removeDialog(3);

		Audioplayer_1589448394_5a81d9a742.resetTrackInfo(owner);

		owner.trackTitle = item.title;
		if(info != null) {
			owner.artistName = info.artist;
                        owner.albumName = info.album;
                        owner.genreName = info.genre;
		}
		else {
                        owner.artistName = "";
                        owner.albumName = "";
                        owner.genreName = "";
                }
		owner.extraInfo = "";
		owner.trackUrl = item.url;

		Audioplayer_1589448394_5a81d9a742.refreshTrackView(owner);
		// infoLoaded is set only after the view refresh, and playback stops before dialog 2 opens.
		owner.infoLoaded = true;
		Audioplayer_1589448394_5a81d9a742.stopPlayback(owner);
		owner.showDialog(2);
	}
}
