package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241920TrackInfoError implements Runnable {
    final Audio241920 outer;

    Audio241920TrackInfoError(Audio241920 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows the message with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
