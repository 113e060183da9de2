package com.wellatix.lagu.anak.TK;

/**
 * Forwards a loaded playlist to the activity for this item. Errors are recorded only for statuses
 * -3 and -1.
 */
final class TrackLoadCallbacks implements PlaylistFetcher.PlaylistListener {
    final Audio241916 audio;
    final AudioItem item;

    TrackLoadCallbacks(Audio241916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist) {
        this.audio.showTrackInfo(this.item, loadedPlaylist);
    }

    @Override
    public final void onError(String message, int status) {
        switch (status) {
        case -3:
        case -1:
            this.audio.lastBadHtml = message;
            break;
        }
    }
}
