/*
 * Runnable for a failed track-info lookup: run removes the outer activity's dialog 3, then shows a
 * long error toast.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241925TrackInfoError implements Runnable {
    final Audio241925 outer;

    Audio241925TrackInfoError(Audio241925 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
