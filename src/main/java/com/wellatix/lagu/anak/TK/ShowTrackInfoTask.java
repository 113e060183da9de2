package com.wellatix.lagu.anak.TK;

/**
 * This shows the item's title and description with artist, album, year and shoutcast blanked. The
 * dialog is prepared before the fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audio241919 audio;
	final AudioItem item;
	ShowTrackInfoTask(Audio241919 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
