package com.wellatix.lagu.anak.TK;

/*
 * Runnable that shows the track info dialog with only the item's own title and
 * description.
 */
final class ShowTrackInfoRunnable
    implements
      Runnable {
  final Audio241921 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio241921 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Here the dialog is prepared before the fields are set, the reverse of
    // TrackInfoResultListener.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    // With no metadata lookup, only the title and description come from the item.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
