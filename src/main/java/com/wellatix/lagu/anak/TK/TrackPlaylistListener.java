package com.wellatix.lagu.anak.TK;

/**
 * Hands playlist lookup results for one track back to its owner.
 */
final class TrackPlaylistListener implements PlaylistLookup.PlaylistListener {
	final Audio241918 owner;
	final AudioItem track;

	TrackPlaylistListener(Audio241918 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist) {
		owner.showTrackInfo(track, loadedPlaylist);
	}
	
	@Override
	public final void onPlaylistError(String lastHtml, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep lastHtml in the owner; other codes are dropped.
		case -3:
		case -1:
			owner.lastBadHtml = lastHtml;
			break;
		default:
			break;
		}
	}
}
