package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio241916 audio;

    TrackInfoErrorRunnable(Audio241916 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
     // ---remove dialog & show toast---
        this.audio.removeDialog(3);
        // The activity serves as the Context that Toast.makeText requires.
        Toast.makeText(
            this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
