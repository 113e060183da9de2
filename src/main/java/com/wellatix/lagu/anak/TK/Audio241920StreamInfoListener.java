package com.wellatix.lagu.anak.TK;

/**
 * Keeps outer and item so the callbacks act on the item that started the fetch.
 */
final class Audio241920StreamInfoListener implements AudioLoader.ResultListener {
    final Audio241920 outer;
    final AudioItem item;

    Audio241920StreamInfoListener(Audio241920 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the error text
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = uri;
                break;
            // Any other code discards the text and leaves lastBadHtml unchanged.
            default:
                return;
        }
    }
}
