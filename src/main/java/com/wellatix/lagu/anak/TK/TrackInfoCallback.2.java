package com.wellatix.lagu.anak.TK;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio241918 owner;
	final AudioItem track;

	TrackInfoCallback(Audio241918 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {  
		// The old dialog and fields are cleared first, so nothing from a previous track is left
		// showing.
		owner.removeDialog(3);
		owner.clearTrackInfo(); 

		owner.trackInfoTitle = track.title;

		// A null trackInfo still shows dialog 2, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.bindTrackFields();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
	
}
