/*
 * Forwards a loader result for one AudioItem to Audio241921.showTrackInfo. On error codes -3 or -1
 * it stores the message in the activity's lastBadHtml, and it ignores other codes.
 */
package com.wellatix.lagu.anak.TK;

/**
 * A simple AudioLoader.ResultListener implementation for track info metadata.
 * 
 */
final class TrackInfoLoadListener
    implements
      AudioLoader.ResultListener {
  final Audio241921 activity;
  final AudioItem item;

  TrackInfoLoadListener(Audio241921 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult lr) {
    activity.showTrackInfo(item, lr);
  }

  @Override
  public final void onError(String msg, int errorCode) {
    switch (errorCode) {

      default :
        break;

      case -3 :
      case -1 :
        activity.lastBadHtml = msg;
        break;

    }
  }
}
