/*
 * Fills the screen's track info fields from a TrackInfo for one item and opens dialog 2.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241917TrackInfoListener
  implements TrackInfoListener
{
  final Audio241917 audio;
  final AudioItem item;

  Audio241917TrackInfoListener(Audio241917 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // When trackInfo is null, artist, album and year become empty strings, so the dialog shows
    // only the item's title and description.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // The dialog is prepared after the fields are set and before it is shown.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
