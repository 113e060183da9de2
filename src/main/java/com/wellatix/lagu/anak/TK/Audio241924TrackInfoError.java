/*
 * Runnable for the failed track-info path: run drops the owner's GETTING_TRACK_INFO_DIALOG_ID
 * dialog and shows a long toast that track info could not be got.
 */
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
        this.owner.removeDialog(Audio241924.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
