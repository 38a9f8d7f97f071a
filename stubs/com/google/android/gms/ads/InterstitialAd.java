package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here). A load completes
 * on the main thread after LOAD_MILLIS, as a network load would; showing a loaded ad displays
 * nothing and reports it closed.
 */
public class InterstitialAd {

    private static final long LOAD_MILLIS = 2000;
    /** Error code of the failure that loads report; 0, the default, lets them succeed. */
    private static int loadError;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** For tests: makes later loads fail with that error code, or succeed again with 0. */
    public static void setLoadError(int errorCode) {
        loadError = errorCode;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final int error = loadError;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error != 0) {
                    listener.onAdFailedToLoad(error);
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // Reports the ad closed at once; the SDK does so only after the user closes the shown
            // ad.
            listener.onAdClosed();
        }
    }
}
