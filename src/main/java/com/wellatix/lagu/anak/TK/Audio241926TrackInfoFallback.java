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
        // Same steps as when track info arrives, but with no track info: artist, album, year and
        // shoutcast are blanked, and title and description come from the item.
        activity.removeDialog(3);
        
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
        activity.showDialog(2);
    }
}
