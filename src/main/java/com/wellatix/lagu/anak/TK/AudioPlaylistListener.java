/*
 * Forwards a loader result for one item to the activity's showTrackInfo. For error codes -3 and -1
 * it stores the returned html in lastBadHtml, and it ignores other codes.
 */
package com.wellatix.lagu.anak.TK;

final class AudioPlaylistListener implements AudioLoader.ResultListener
{
	final Audio241922 audio;
	final AudioItem item;

	AudioPlaylistListener(Audio241922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		audio.showTrackInfo(item, result);
	}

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
