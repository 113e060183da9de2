package com.wellatix.lagu.anak.TK;

/**
 * Hands stream lookup results for one track back to its owner.
 */
final class TrackPlaylistListener implements AudioLoader.ResultListener {
	final Audio241918 owner;
	final AudioItem track;

	TrackPlaylistListener(Audio241918 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(track, result);
	}
	
	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		// Only codes -3 and -1 keep uri in the owner; other codes are dropped.
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}
}
