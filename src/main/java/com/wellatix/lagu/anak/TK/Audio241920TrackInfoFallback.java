/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * closes the progress dialog, clears the outer screen's fields, blanks artist, album, year and
 * stream fields, and then shows the track-info dialog.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241920TrackInfoFallback implements Runnable {
    final Audio241920 outer;
    final AudioItem item;

    Audio241920TrackInfoFallback(Audio241920 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio241920.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearTrackInfo();
        // The dialog is prepared before the fields are filled, and refreshTrackInfoViews then
        // pushes the new values.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio241920.DIALOG_TRACK_INFO);
    }
}
