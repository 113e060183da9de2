package com.wellatix.lagu.anak.TK;

/**
 * This ties one AudioItem to the loader callback, so the load result is shown for that item.
 */
final class LoadResultListener implements AudioLoader.ResultListener {

	final Audio241919 audio;
	final AudioItem item;

	LoadResultListener(Audio241919 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// only these error codes remember the failing location
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = uri;
			break;

		default:
			break;
		}
	}

}
