/*
 * Relays the asynchronous load outcome for one audio item to its owning screen. A result shows the
 * track info; error codes -3 and -1 record the uri in owner.lastBadHtml, and any other code is
 * ignored.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241924StreamInfoListener
implements AudioLoader.ResultListener {
    final Audio241924 owner;
    final AudioItem item;

    Audio241924StreamInfoListener(Audio241924 audio241924, AudioItem audioItem) {
        this.owner = audio241924;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = uri;
                break;
            }
        }
    }
}
