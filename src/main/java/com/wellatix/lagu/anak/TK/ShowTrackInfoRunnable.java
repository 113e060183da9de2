package com.wellatix.lagu.anak.TK;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(final Audio241915 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
    	activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared right after clearing, before the new fields are set.
        // refreshTrackInfoViews then applies them.
        activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio241915 activity;
    final AudioItem item;
}
