package com.wellatix.lagu.anak.TK;

final class Audio241917$18
  implements Runnable
{
  final Audio241917 audio;
  final AudioItem item;

  Audio241917$18(Audio241917 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description.
    this.audio.removeDialog(3);
    Audio241917.clearTrackInfo(this.audio);
    // Refreshed before the fields are filled, unlike the listener that receives track info.
    Audio241917.refreshTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio241917.populateTrackInfoFields(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
