package com.wellatix.lagu.anak.TK;

import android.widget.Toast;

final class Audio241926TrackInfoError implements Runnable
{
	final Audio241926 activity;
	
	Audio241926TrackInfoError(final Audio241926 _activity)
	{
		super(); 
		activity = _activity;
	}

	@Override
	public final void run()
    {
        // Dismisses DIALOG_GETTING_TRACK_INFO and shows a long toast in place of the track info dialog.
        activity.removeDialog(Audio241926.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
