/*
 * Handles a track-info lookup for one AudioItem: it closes the DIALOG_GETTING_TRACK_INFO dialog,
 * fills the outer screen's track-info fields from the item and the result, refreshes the views and
 * opens DIALOG_TRACK_INFO.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241920TrackInfoListener implements TrackInfoListener {
    final Audio241920 outer;
    final AudioItem item;

    Audio241920TrackInfoListener(Audio241920 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(Audio241920.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, while title and description always
        // come from the item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(Audio241920.DIALOG_TRACK_INFO);
    }
}
