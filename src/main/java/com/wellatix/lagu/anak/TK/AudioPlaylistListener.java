package com.wellatix.lagu.anak.TK;

final class AudioPlaylistListener implements PlaylistFetcher.PlaylistListener
{
	final Audio241922 audio;
	final AudioItem item;

	AudioPlaylistListener(Audio241922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist playlist)
	{
		Audio241922.showTrackInfo(audio, item, playlist);
	}

	/**
	 * Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
