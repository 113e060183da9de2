package com.wellatix.lagu.anak.TK;

final class AudioShowTrackInfoRunnable implements Runnable
{
	final Audio241922 audio;
	final AudioItem item;

	AudioShowTrackInfoRunnable(Audio241922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio241922.clearTrackInfo(audio);
		Audio241922.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ("");
		audio.trackInfoAlbum = ("");
		audio.trackInfoYear = ("");
		audio.trackInfoShoutcast = ("");
		audio.trackInfoDescription = (item.description);

		Audio241922.updateTrackInfoViews(audio);
		audio.showingTrackInfo = (true);
		audio.showDialog(2);
	}
}
