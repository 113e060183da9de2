/*
 * Removes the activity's dialog with id 3 and shows a long toast saying track information could
 * not be retrieved.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio241919 audio;
	TrackInfoErrorTask(Audio241919 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
