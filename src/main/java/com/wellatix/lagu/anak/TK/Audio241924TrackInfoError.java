package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241924TrackInfoError
implements Runnable {
    final Audio241924 owner;

    Audio241924TrackInfoError(Audio241924 audio241924) {
        this.owner = audio241924;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
