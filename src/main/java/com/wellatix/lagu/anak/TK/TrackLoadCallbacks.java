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
    public final void onResult(LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
        case -3:
        case -1:
            this.audio.lastBadHtml = uri;
            break;
        }
    }
}
