package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner AdView (the SDK is not served here): a plain view that
 * the layouts size and colour as a placeholder; it keeps the last request it was given.
 */
public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the request; no ad is loaded or shown, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** The request of the last load, or null before any. */
    public AdRequest getRequest() {
        return request;
    }
}
