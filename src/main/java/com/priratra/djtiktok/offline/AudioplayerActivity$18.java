package com.priratra.djtiktok.offline;

/**
 * Fills the info fields with only the item's name and url, leaving the other fields empty, then
 * shows dialog 2.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	AudioplayerActivity$18(
			AudioplayerActivity audioplayerActivity,
			AudioItem audioItem) {
		audioPlayer = audioplayerActivity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
        AudioplayerActivity.finishTrackInfoRequest(audioPlayer);
		audioPlayer.trackName = item.name;
        audioPlayer.trackTitle = "";
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackUrl = item.url;
        AudioplayerActivity.applyTrackInfo(audioPlayer);
		audioPlayer.trackInfoReady = true; 
        AudioplayerActivity.updateTrackInfoState(audioPlayer);
        audioPlayer.showDialog(2);
	}
}
