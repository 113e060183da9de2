/*
 * Listener that passes an audio load's outcome to the activity. A result goes to showTrackInfo
 * together with the stored item. An error is only recorded, its text kept in lastBadHtml, for
 * result codes -3 and -1; every other code is ignored.
 */
package com.wellatix.lagu.anak.TK;

final class TrackLoadListener implements AudioLoader.ResultListener {
	TrackLoadListener(final Audio241915 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                // keep the text reported with these result codes
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    final Audio241915 activity;
    final AudioItem item;
}
