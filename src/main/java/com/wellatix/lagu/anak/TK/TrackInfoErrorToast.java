/*
 * Runnable that removes one of the caller's managed dialogs and shows a long toast saying track
 * info is unavailable.
 */
package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio241918 caller;

	TrackInfoErrorToast(Audio241918 caller) {
		this.caller = caller;
	}

	@Override
	public final void run() {
		caller.removeDialog(3);
		Toast.makeText(caller, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
