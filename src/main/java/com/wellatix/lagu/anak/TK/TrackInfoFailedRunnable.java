package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

/*
 * Runnable that dismisses the progress dialog and tells the user that the
 * track info could not be retrieved.
 */
final class TrackInfoFailedRunnable
    implements
      Runnable {
  final Audio241921 activity;

  TrackInfoFailedRunnable(Audio241921 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Removes the same dialog 3 the success paths remove, and shows no info dialog.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
