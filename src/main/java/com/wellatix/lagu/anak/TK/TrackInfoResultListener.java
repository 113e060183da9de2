package com.wellatix.lagu.anak.TK;

/**
 * A TrackInfoListener that fills the track info dialog of
 * <code>Audio241921</code> with the received information and shows it.
 * 
 */
final class TrackInfoResultListener
    implements
      TrackInfoListener {
  final Audio241921 activity;
  final AudioItem item;

  TrackInfoResultListener(Audio241921 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Clear out anything already being displayed and then try to show this track
   * information.
   */
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // Dialog 3 is removed first so only the info dialog, dialog 2, stays up.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (ti != null) {
      activity.trackInfoArtist = ti.artist;
      activity.trackInfoAlbum = ti.album;
      activity.trackInfoYear = ti.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, the fields are set and the views refreshed before the dialog
    // is prepared.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
