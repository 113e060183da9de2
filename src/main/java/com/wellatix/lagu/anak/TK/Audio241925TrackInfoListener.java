/*
 * Listener that fills the outer screen's track-info fields once track info arrives. It closes
 * dialog 3, takes the title and description from the item and the artist, album and year from the
 * result when there is one, then prepares and shows dialog 2.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241925TrackInfoListener implements TrackInfoListener {
    final Audio241925 outer;
    final AudioItem item;

    Audio241925TrackInfoListener(Audio241925 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // When trackInfo is null, the artist, album and year become empty strings rather than
        // null.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
