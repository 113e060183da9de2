/*
 * Removes the track-info progress dialog and reports the failure to get track info with a long
 * toast.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
	final Audio241922 audio;

	AudioTrackInfoErrorRunnable(Audio241922 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio241922.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
