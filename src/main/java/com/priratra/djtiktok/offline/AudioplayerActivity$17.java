package com.priratra.djtiktok.offline;

/**
 * Fills the activity's info fields for item from the track info lookup and shows dialog 2.
 */
final class AudioplayerActivity$17 implements InfoListener {
	final AudioItem item;
	final AudioplayerActivity audioPlayer;
	AudioplayerActivity$17(
			AudioplayerActivity audioplayerActivity,
			AudioItem audioItem) {
		audioPlayer = audioplayerActivity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioPlayer.removeDialog(3);
		AudioplayerActivity.finishTrackInfoRequest(audioPlayer);
		audioPlayer.trackName = item.name;
        // A null trackInfo clears title, artist and album, so no values from an earlier track are
        // shown.
        if(trackInfo != null)
        {
        	audioPlayer.trackTitle = trackInfo.title;
        	audioPlayer.trackArtist = trackInfo.artist;
        	audioPlayer.trackAlbum = trackInfo.album;
        } 
        else
        {
	        audioPlayer.trackTitle = "";
	        audioPlayer.trackArtist = "";
		    audioPlayer.trackAlbum = "";
        }
        audioPlayer.trackComment = "";
        audioPlayer.trackUrl = item.url;
        AudioplayerActivity.applyTrackInfo(audioPlayer);
		// Set before updateTrackInfoState so it sees the info as ready.
		audioPlayer.trackInfoReady = true; 
        AudioplayerActivity.updateTrackInfoState(audioPlayer);
        audioPlayer.showDialog(2);
	}
}
