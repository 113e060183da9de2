package com.wellatix.lagu.anak.TK;

import android.app.Activity;

/**
 * The app's side of the ads.
 */
public class AdManager {

  /**
   * Told on every stop of a screen.
   */
  public static void onActivityStopped(Activity activity) {
  }
}
