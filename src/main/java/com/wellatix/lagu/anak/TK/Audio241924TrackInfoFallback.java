/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank. It first removes the getting-track-info dialog and clears earlier
 * info, then refreshes the views and marks the info as showing before displaying it.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241924TrackInfoFallback
implements Runnable {
    final Audio241924 owner;
    final AudioItem item;

    Audio241924TrackInfoFallback(Audio241924 audio241924, AudioItem audioItem) {
        this.owner = audio241924;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio241924.GETTING_TRACK_INFO_DIALOG_ID);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio241924.TRACK_INFO_DIALOG_ID);
    }
}
