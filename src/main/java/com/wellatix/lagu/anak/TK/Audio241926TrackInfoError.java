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
        // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
