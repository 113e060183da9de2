/*
 * A Runnable that removes dialog 3, resets the activity's track-info fields, then fills them from
 * the item alone, leaving artist, album, year and shoutcast empty, before refreshing the views and
 * showing dialog 2.
 */
package com.wellatix.lagu.anak.TK;

/**
 * Same result as TrackInfoCallback with null info, except prepareTrackInfoDialog runs before
 * showingTrackInfo is set.
 */
final class TrackInfoFallback implements Runnable {
    final Audio241916 audio;
    final AudioItem item;

    TrackInfoFallback(Audio241916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // These fields are empty because no track info is available on this path.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
