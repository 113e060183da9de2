package com.wellatix.lagu.anak.TK;

/**
 * When an interstitial runs its pending action, as InterstitialHelperBase.getState() returns it.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_DISMISS = 3;

    private ActionTiming() {
    }
}
