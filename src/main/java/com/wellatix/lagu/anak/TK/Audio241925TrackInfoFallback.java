/*
 * Runnable that opens dialog 2 for one AudioItem, showing only its title and description and
 * setting artist, album, year and shoutcast to empty strings.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241925TrackInfoFallback implements Runnable {
    final Audio241925 outer;
    final AudioItem item;

    Audio241925TrackInfoFallback(Audio241925 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and old info cleared before any field is set, and
        // refreshTrackInfoViews runs only after every field is assigned.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
