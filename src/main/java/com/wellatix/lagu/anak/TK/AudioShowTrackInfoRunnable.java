/*
 * Shows the track-info dialog for one item using only its title and description. It removes the
 * progress dialog, clears and prepares the info, blanks the artist, album, year and shoutcast
 * fields, refreshes the views and marks the dialog as showing.
 */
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
		audio.removeDialog(Audio241922.DIALOG_TRACK_INFO_PROGRESS);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ("");
		audio.trackInfoAlbum = ("");
		audio.trackInfoYear = ("");
		audio.trackInfoShoutcast = ("");
		audio.trackInfoDescription = (item.description);

		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = (true);
		audio.showDialog(Audio241922.DIALOG_TRACK_INFO);
	}
}
