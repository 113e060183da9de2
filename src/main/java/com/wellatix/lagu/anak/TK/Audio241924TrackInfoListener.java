package com.wellatix.lagu.anak.TK;

final class Audio241924TrackInfoListener
implements TrackInfoListener {
    final Audio241924 owner;
    final AudioItem item;

    Audio241924TrackInfoListener(Audio241924 audio241924, AudioItem audioItem) {
        this.owner = audio241924;
        this.item = audioItem;
    }

    /**
     * Replaces the getting-track-info dialog with the track info dialog, which shows this item's
     * info. A null trackInfo leaves artist, album and year empty. Title and description always
     * come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio241924.GETTING_TRACK_INFO_DIALOG_ID);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio241924.TRACK_INFO_DIALOG_ID);
    }
}
