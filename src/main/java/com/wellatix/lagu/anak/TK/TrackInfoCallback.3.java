package com.wellatix.lagu.anak.TK;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio241919 audio;
	final AudioItem item;

	TrackInfoCallback(Audio241919 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoToasts();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoToast();
		audio.showingTrackInfo = true;
		audio.dimScreen();
		audio.showDialog(2);
	}

}
