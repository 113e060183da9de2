package com.wellatix.lagu.anak.TK;

/**
 * Forwards a load result to the activity for this item. Errors are recorded only for statuses
 * -3 and -1.
 */
final class TrackLoadCallbacks implements AudioLoader.ResultListener {
    final Audio241916 audio;
    final AudioItem item;

    TrackLoadCallbacks(Audio241916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadedPlaylist) {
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
