/*
 * Passes AudioLoader outcomes for one item to Audio241923: a result shows that item's track info,
 * while error codes -1 and -3 store the failing URI in the activity's lastBadHtml and any other
 * code is ignored.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241923StreamInfoListener implements AudioLoader.ResultListener {
    final Audio241923 activity;
    final AudioItem item;

    Audio241923StreamInfoListener(final Audio241923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String uri, final int code) {
        switch (code) {
            case -1:
            case -3: {
                this.activity.lastBadHtml = uri;
            }
        }
    }
}
