/*
 * Runnable for the failed track-info path: run closes the activity's dialog 3 and tells the user,
 * with a long toast, that no track info came.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241923TrackInfoError implements Runnable {
    final Audio241923 activity;

    Audio241923TrackInfoError(final Audio241923 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the message is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
