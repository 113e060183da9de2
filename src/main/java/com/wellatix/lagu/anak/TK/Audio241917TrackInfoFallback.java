/*
 * Shows the track info dialog for one item using only the item's own title and description, with
 * artist, album, year and the shoutcast field left empty.
 */
package com.wellatix.lagu.anak.TK;

final class Audio241917TrackInfoFallback
  implements Runnable
{
  final Audio241917 audio;
  final AudioItem item;

  Audio241917TrackInfoFallback(Audio241917 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // All fields are set before showDialog(2), so the dialog opens with these values.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
