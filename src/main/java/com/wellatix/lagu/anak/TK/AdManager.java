package com.wellatix.lagu.anak.TK;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import adnetwork.AdNetwork;

/**
 * The app's side of the ads: a banner in each screen's ad layout and one interstitial, from the ad
 * network (a stand-in here, see stubs/).
 */
public class AdManager {

    private static InterstitialHelperBase interstitial;

    /**
     * Loads a banner into the screen's ad layout, which stays hidden until one arrives, and starts
     * the interstitial.
     */
    public static void load(Activity activity, final LinearLayout adLayout) {
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
        if (interstitial == null) {
            interstitial = new AdNetwork.Interstitial(ActionTiming.ON_CLOSE_OR_DISMISS);
            interstitial.loadAd();
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
            AdNetwork.loadBanner(activity, adLayout, new AdNetwork.BannerListener() {
                @Override
                public void onBannerLoaded(ViewGroup container) {
                    adLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerFailed(String reason) {
                    adLayout.removeAllViews();
                    adLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /** Loads the interstitial again when it has none, as a screen comes back. */
    public static void refresh() {
        if (interstitial != null && !interstitial.isAdLoaded()) {
            interstitial.loadAd();
        }
    }

    /**
     * Told on every stop of a screen.
     */
    public static void onActivityStopped(Activity activity) {
        // The ads keep nothing per screen, so a stop needs no work.
    }

    /** An interstitial has been shown or skipped: the next one is loaded. */
    public static void onAdFlowFinished() {
        refresh();
    }
}
