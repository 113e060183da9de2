/*
 * Shows the track info dialog built only from the item's own title and description, with artist,
 * album, year and shoutcast left blank, after closing the getting-info dialog.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241926TrackInfoFallback implements Runnable
{
	final Audio241926 activity;
	final AudioItem item;
	
	Audio241926TrackInfoFallback(final Audio241926 _activity, final AudioItem _item)
	{
		super(); 
		activity = _activity;
		item = _item;
	}

	@Override
	public final void run()
    {
        activity.removeDialog(Audio241926.DIALOG_GETTING_TRACK_INFO);
        
        // Clearing comes before the assignments below, so it cannot wipe them; the views are
        // refreshed once every field is set.
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";            
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio241926.DIALOG_TRACK_INFO);
    }
}
