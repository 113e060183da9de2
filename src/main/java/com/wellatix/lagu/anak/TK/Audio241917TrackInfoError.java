/*
 * Posted after a failed lookup: removes progress dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241917TrackInfoError
  implements Runnable
{
  final Audio241917 audio;

  Audio241917TrackInfoError(Audio241917 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
