/*
 * Runs on the main thread after a failed track info lookup; removeDialog discards the managed
 * progress dialog, so a later showDialog creates a new one.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241920TrackInfoError implements Runnable {
    final Audio241920 outer;

    Audio241920TrackInfoError(Audio241920 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio241920.DIALOG_GETTING_TRACK_INFO);
        // Closes the getting-track-info dialog and shows the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
