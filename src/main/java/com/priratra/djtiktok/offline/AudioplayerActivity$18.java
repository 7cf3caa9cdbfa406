package com.priratra.djtiktok.offline;

/**
 * Fills the info fields with only the item's name and path, leaving the other fields empty, then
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
        audioPlayer.stopInfoRequest();
        audioPlayer.refreshControls();
		audioPlayer.infoName = item.name;
        audioPlayer.infoTitle = "";
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateInfoText();
		audioPlayer.infoReady = true; 
        audioPlayer.showDialog(2);
	}
}
