/*
 * Passes the result of a stream info load for one item to the screen's showTrackInfo.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241917StreamInfoListener implements AudioLoader.ResultListener {
    final Audio241917 audio;
    final AudioItem item;

    Audio241917StreamInfoListener(Audio241917 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Error codes -3 and -1 store the failing uri in lastBadHtml; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
