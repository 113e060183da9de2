package com.wellatix.lagu.anak.TK;

final class AudioTrackInfoListener implements TrackInfoListener
{
	final Audio241922 audio;
	final AudioItem item;

	AudioTrackInfoListener(Audio241922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed and old track info cleared first, so values from a previous
		// track never carry over.
		audio.removeDialog(Audio241922.DIALOG_TRACK_INFO_PROGRESS);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = ("");
			audio.trackInfoAlbum = ("");
			audio.trackInfoYear = ("");
		}

		audio.trackInfoShoutcast = ("");

		audio.trackInfoDescription = (item.description);

		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = (true);
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio241922.DIALOG_TRACK_INFO);
	}
}
