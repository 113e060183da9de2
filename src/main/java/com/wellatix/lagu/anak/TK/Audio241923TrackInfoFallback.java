/*
 * Runnable that opens track info dialog 2 for one item without looked-up data. It removes dialog
 * 3, resets the activity's track info, takes title and description from the item and blanks
 * artist, album, year and Shoutcast.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241923TrackInfoFallback implements Runnable {
    final Audio241923 activity;
    final AudioItem item;

    Audio241923TrackInfoFallback(final Audio241923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the listener path, the dialog is prepared here before the fields are assigned.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
