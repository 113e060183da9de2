/*
 * STAND-IN for the ad network's SDK, which is not rebuilt here. It has no ads: every banner
 * request fails with "no fill" and its interstitial never loads. It lets the app's AdManager and
 * InterstitialHelperBase run as they would with a network that has nothing to show.
 */
package adnetwork;

import android.app.Activity;
import android.view.ViewGroup;

import com.wellatix.lagu.anak.TK.InterstitialHelperBase;

public final class AdNetwork {

    /** Told how a banner request ended. */
    public interface BannerListener {
        void onBannerLoaded(ViewGroup container);

        void onBannerFailed(String reason);
    }

    private AdNetwork() {
    }

    /** Requests a banner for the container; this network never has one. */
    public static void loadBanner(Activity activity, ViewGroup container, BannerListener listener) {
        listener.onBannerFailed("no fill");
    }

    /** The network's interstitial: it never loads, so it never shows. */
    public static class Interstitial extends InterstitialHelperBase {
        private final int timing;

        /** timing: when the pending action runs, an ActionTiming value. */
        public Interstitial(int timing) {
            this.timing = timing;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShowAd(Activity activity) {
            return false;
        }

        @Override
        protected void loadAd() {
        }

        @Override
        protected boolean isAdLoaded() {
            return false;
        }

        @Override
        protected boolean showAd(Activity activity) {
            return false;
        }
    }
}
