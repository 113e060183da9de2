/*
 * Listener that fills the activity's track-info fields when a result arrives. Title and
 * description come from the item; artist, album and year come from the info, or are empty when it
 * is null; shoutcast is always empty. It then refreshes the views and shows dialog 2.
 */
package com.wellatix.lagu.anak.TK;

final class TrackInfoReceiver implements TrackInfoListener {
	TrackInfoReceiver(final Audio241915 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the dialog is prepared here only after the fields are set
        // and the views refreshed.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio241915 activity;
    final AudioItem item;
}
