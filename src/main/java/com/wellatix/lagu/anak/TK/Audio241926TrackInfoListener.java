/*
 * Handles a track info lookup result by filling the activity's track info fields and showing the
 * track info dialog. Title and description always come from the item, artist, album and year come
 * from the lookup, and the shoutcast field is always blank. The views are refreshed before the
 * dialog is prepared and shown.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241926TrackInfoListener implements TrackInfoListener
{
	final Audio241926 activity;
	final AudioItem item;
	
	Audio241926TrackInfoListener(final Audio241926 _activity, final AudioItem _item)
	{
		super(); 
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
    {
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
        activity.removeDialog(Audio241926.DIALOG_GETTING_TRACK_INFO);
        
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result is shown like the fallback, with empty artist, album and year instead of a
        // failure message.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";            
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // Set before showDialog(DIALOG_TRACK_INFO) is called.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio241926.DIALOG_TRACK_INFO);
    }
}
