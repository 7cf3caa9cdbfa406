package com.priratra.djtiktok.offline;

final class Audioplayer_1589448394_5a81d9a742_InfoListener implements InfoListener {
	final AudioplayerActivity owner;
	final AudioItem item;
	Audioplayer_1589448394_5a81d9a742_InfoListener(AudioplayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Name and URL come from the item. With null info, artist and album become empty
		// strings, not null.
		owner.removeDialog(3);

		AudioplayerActivity.finishTrackInfoRequest(owner);

		owner.trackName = item.name;
		if(info != null) {
			owner.trackArtist = info.artist;
                        owner.trackAlbum = info.album;
		}
		else {
                        owner.trackArtist = "";
                        owner.trackAlbum = "";
                }
		owner.trackComment = "";
		owner.trackUrl = item.url;

		AudioplayerActivity.applyTrackInfo(owner);
		// trackInfoReady is set only after applyTrackInfo, and updateTrackInfoState runs before dialog 2 opens.
		owner.trackInfoReady = true;
		AudioplayerActivity.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
}
