package com.wellatix.lagu.anak.TK;

final class Audio241920$17 implements TrackInfoListener {
    final Audio241920 outer;
    final AudioItem item;

    Audio241920$17(Audio241920 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio241920.access$5100(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are set to empty strings so no values from an
        // earlier item remain.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        // Title and description always come from the item, never from info.
        this.outer.trackInfoDescription = this.item.description;
        Audio241920.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio241920.access$5300(this.outer);
        // All fields are filled before showDialog so the dialog reads the current values.
        this.outer.showDialog(2);
    }
}
