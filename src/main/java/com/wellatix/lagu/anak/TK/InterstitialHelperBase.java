package com.wellatix.lagu.anak.TK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Abstract base class for interstitial ads.
 *
 * <p>Runs a pending action before, after or around showing the ad, depending on
 * {@link #getState()}.</p>
 */
public abstract class InterstitialHelperBase {

  static boolean sessionFlag;

  // Item reported by a paused state broadcast while one was awaited.
  static AudioItem currentItem;

  // Whether the next paused state broadcast should record its item.
  static boolean awaitingItem;

  // Reference to the application context.
  static Context appContext;

  // Receiver for AudioService state changes.
  private static AudioServiceReceiver stateReceiver;

  boolean ready = true;

  // Pending action to run around showing the ad.
  private Runnable pendingAction;

  // Returns when the pending action runs, one of the ActionTiming values.
  protected abstract int getState();

  /**
   * Called from the app to check whether the ad may be shown.
   */
  protected abstract boolean canShowAd(Activity activity);

  /**
   * Called from the app when it wants to show the ad.
   */
  @SuppressWarnings("UnusedReturnValue")
  public final boolean show(Activity activity, Runnable action) {
    // Stored before any branch so every path below, and the close or dismiss callbacks, can find
    // it.
    pendingAction = action;

    // If action should be executed before showing the ad.
    if (getState() == ActionTiming.BEFORE_SHOW) {
      // If showAd then fails, the later runPendingAction is a no-op because this clears the
      // action, but onAdFlowFinished is still called a second time.
      runPendingAction();
      AdManager.onAdFlowFinished();
    }

    boolean shouldHaveShown = showAd(activity);

    // If ad failed to show or the action follows the show attempt, runs the pending action now.
    if (!shouldHaveShown || getState() == ActionTiming.AFTER_SHOW) {
      // With ON_CLOSE timings a failed show runs the action here rather than waiting for a close
      // callback.
      runPendingAction();
      AdManager.onAdFlowFinished();
    }

    return shouldHaveShown;
  }

  /**
   * Registers the receiver for player state change broadcasts, if not registered yet.
   */
  static void registerStateReceiver(Context context) {
    // One receiver is kept for the whole process; later calls keep the existing one, even with a
    // different context.
    if (null == stateReceiver) {
      // Register for player state change broadcasts.
      final IntentFilter stateFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      // From Android 13 the receiver is limited to this app's broadcasts, as in AudioCacheService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(stateReceiver, stateFilter);
      }
    }
  }

  /**
   * Unregisters the receiver for player state change broadcasts, if registered.
   */
  static void unregisterStateReceiver(Context context) {
    // If already registered
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
                .append(e.getMessage());
        e.printStackTrace();
      }
      // Cleared even when unregistering threw, so the next register call creates a new receiver.
      stateReceiver = null;
    }
  }

  /**
   * Runs the action and sets it to null.
   */
  private void runPendingAction() {
    // Each action runs at most once. If run throws, the field is not cleared and the action stays
    // pending.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  /**
   * Starts loading the ad.
   */
  protected abstract void loadAd();

  /**
   * Subclasses must implement this to return true if the ad is loaded and false if not.
   */
  @SuppressWarnings("WeakerAccess")
  protected abstract boolean isAdLoaded();

  /**
   * Called from {@link InterstitialHelperBase#show(Activity, Runnable)}. Subclasses should handle the
   * showing logic here.
   *
   * @return True if ad was or will be shown; false if ad failed to show.
   */
  protected abstract boolean showAd(Activity activity);

  /**
   * Hook for subclasses; does nothing by default.
   */
  @SuppressWarnings("UnusedDeclaration")
  protected void onAdHidden() {}

  /**
   * Meant to be called from an ad listener on ad close callback.
   *
   * <p>Runs the pending action if it is meant to run when the ad is closed.</p>
   */
  protected final void onAdClosed() {
    // Run the pending action.
    if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_DISMISS) {
      // ON_CLOSE_OR_DISMISS runs on whichever callback comes first; the other finds the action
      // already cleared.
      runPendingAction();
    }

    // Called on every close, whether or not the action ran.
    AdManager.onAdFlowFinished();
  }

  /**
   * Meant to be called from an ad listener on ad dismiss callback.
   *
   * <p>Runs the pending action if it is meant to run when the ad is dismissed.</p>
   */
  protected final void onAdDismissed() {
    // Run the pending action.
    if (getState() == ActionTiming.ON_CLOSE_OR_DISMISS) {
      runPendingAction();
    }

    AdManager.onAdFlowFinished();
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (null == intent || !"com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        return;
      }

      // All broadcasts should have a state extra.
      String stateString = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");

      // valueOf throws when the state extra is missing or is not a PlaybackState name.
      switch (AudioService.PlaybackState.valueOf(stateString)) {
        case Paused:
          if (awaitingItem) {
            // Only the first Paused broadcast after awaitingItem is set records its item; later
            // ones are ignored until the flag is set again.
            currentItem = intent.getParcelableExtra("com.wellatix.lagu.anak.TK.extra.CURRENT_ITEM");
            awaitingItem = false;
          }
          break;
        default:
          // Nothing to do by default.
          break;
      }
    }
  }
}
