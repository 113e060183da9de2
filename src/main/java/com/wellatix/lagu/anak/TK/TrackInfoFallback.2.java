package com.wellatix.lagu.anak.TK;

/**
 * Shows dialog 2 with only the track's own title and description; artist, album and year stay
 * blank.
 */
final class TrackInfoFallback implements Runnable {
	final Audio241918 caller;
	final AudioItem track;

	TrackInfoFallback(Audio241918 caller, AudioItem track) {
		this.caller = caller;
		this.track = track;
	}

	@Override
	public final void run() {
		caller.removeDialog(3);
		caller.clearTrackInfo();
		caller.updateTrackInfoViews();

		caller.trackInfoTitle = track.title;
		caller.trackInfoArtist = "";
		caller.trackInfoAlbum = ""; 
		caller.trackInfoYear = "";
		caller.trackInfoShoutcast = "";
		caller.trackInfoDescription = track.description;
		caller.bindTrackFields();
		caller.showingTrackInfo = true;
		caller.showDialog(2);
	}
}
