/*
 * Fills Audio241923's track-info fields for one item when track info arrives, then shows dialog 2
 * built from them.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241923TrackInfoListener implements TrackInfoListener {
    final Audio241923 activity;
    final AudioItem item;

    Audio241923TrackInfoListener(final Audio241923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields cleared before new values go in.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed and the flag set before preparing and showing the dialog, so dialog
        // 2 shows the new values.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
