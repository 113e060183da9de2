package com.wellatix.lagu.anak.TK;

final class Audio241925StreamInfoListener implements AudioLoader.ResultListener {
    final Audio241925 outer;
    final AudioItem item;

    Audio241925StreamInfoListener(Audio241925 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * The load result is handed to showTrackInfo along with the item this listener was
     * created for.
     */
    @Override
    public final void onResult(LoadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri, in lastBadHtml; all other codes are ignored.
        switch(code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = uri;
                return;
            default:
        }
    }
}
