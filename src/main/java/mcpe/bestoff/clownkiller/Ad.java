/*
 * Builds AdMob ad requests and drives a banner and a self-renewing interstitial for one screen.
 * The static AdType, set through setTypeAd, decides for every instance whether requests carry the
 * "npa"="1" extra that asks for non-personalized ads. newInterstitialAd must run before
 * loadInterstitial, because loading uses the field it fills. prepareAd does both steps, and the
 * nested listener calls it whenever an interstitial is closed.
 */
package mcpe.bestoff.clownkiller;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ad {

    /**
     * Static, so one choice applies to every Ad created afterwards.
     */
    public static String AdType = "1"; //1 -NonPersonalizedAd || 0 - peronalizedAD - "1" || "0"

    public static void setTypeAd(String choiceAd) {
        AdType = choiceAd;
    }

    public static String getAdType() {
        return AdType;
    }

    private AdView adViewBanner;
    private Context currentContext;
    private InterstitialAd interstitialAd;

    public Ad(Context currentContext) {
        this.currentContext = currentContext;
    }

    public Ad(AdView adViewBanner, Context currentContext) {
        this.adViewBanner = adViewBanner;
        this.currentContext = currentContext;
    }

    /**
     * A new request is built on each call, so a change to AdType takes effect on the next load.
     */
    public AdRequest initAd() {
        Bundle extras = new Bundle();
        AdRequest adRequest;

        // Only exactly "1" adds the extra; "0" or any other value gives a plain request.
        if (getAdType().equals("1")) { //1 -NonPersonalizedAd|| 0 - peronalizedAD
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }

        return adRequest;
    }

    /**
     * Needs the banner passed to the two-argument constructor; returns true whether or not the ad
     * later loads.
     */
    boolean showBannerAd() {
        adViewBanner.loadAd(initAd());
        return true;
    }

    /**
     * Replaces the held interstitial with a new, unloaded one whose listener points back at this
     * Ad.
     */
    InterstitialAd newInterstitialAd() {
        interstitialAd = new InterstitialAd(currentContext);
        interstitialAd.setAdUnitId(currentContext.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(new AdLs(this));
        return interstitialAd;
    }

    void loadInterstitial() {
        interstitialAd.loadAd(initAd());
    }

    void prepareAd() {
        newInterstitialAd();
        loadInterstitial();
    }

    /**
     * Not a plain getter: it discards the current interstitial and starts loading a new one before
     * returning it.
     */
    public InterstitialAd getInterstitialAd() {
        prepareAd();
        return interstitialAd;
    }

    public static class AdLs extends AdListener {

        Ad adTools;

        public AdLs(Ad adTools) {
            this.adTools = adTools;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdClosed() {
            // A shown interstitial is spent, so closing it immediately starts loading a
            // replacement.
            adTools.prepareAd();
        }
    }
}
