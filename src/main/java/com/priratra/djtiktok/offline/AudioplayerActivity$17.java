package com.priratra.djtiktok.offline;

/**
 * Fills the activity's info fields for item from the track info lookup and shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	AudioplayerActivity$17(
			AudioplayerActivity audioplayerActivity,
			AudioItem audioItem) {
		audioPlayer = audioplayerActivity;
		item = audioItem;
	}
	
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audioPlayer.removeDialog(3);
		audioPlayer.stopInfoRequest();
		audioPlayer.infoName = item.name;
        // A null trackInfo clears title, artist and album, so no values from an earlier track are
        // shown.
        if(trackInfo != null)
        {
        	audioPlayer.infoTitle = trackInfo.title;
        	audioPlayer.infoArtist = trackInfo.artist;
        	audioPlayer.infoAlbum = trackInfo.album;
        } 
        else
        {
	        audioPlayer.infoTitle = "";
	        audioPlayer.infoArtist = "";
		    audioPlayer.infoAlbum = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateInfoText();
		// Set before refreshControls so the controls see the info as ready.
		audioPlayer.infoReady = true; 
        audioPlayer.refreshControls();
        audioPlayer.showDialog(2);
	}
}
