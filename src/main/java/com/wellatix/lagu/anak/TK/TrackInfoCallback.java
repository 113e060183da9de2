/*
 * Receives track info for one item and shows it. It removes dialog 3, resets and fills the
 * activity's track-info fields from the item and the result, refreshes the views, marks the info
 * as showing, then prepares and shows dialog 2.
 */
package com.wellatix.lagu.anak.TK;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio241916 audio;
    final AudioItem item;

    TrackInfoCallback(Audio241916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
