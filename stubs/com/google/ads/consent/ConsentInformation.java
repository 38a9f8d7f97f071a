package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Google consent SDK's ConsentInformation (the SDK is not served here). With no
 * consent server to ask, an update answers UNKNOWN from an unknown location, so the form is
 * needed; only a test's own call to setAnswer changes that.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private boolean inEeaOrUnknown = true;
    private String failure;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * For tests: what later updates answer; a non-null failure makes them fail with that
     * description.
     */
    public void setAnswer(ConsentStatus status, boolean inEeaOrUnknown, String failure) {
        this.status = status;
        this.inEeaOrUnknown = inEeaOrUnknown;
        this.failure = failure;
    }

    /**
     * Answers at once on the caller's thread; the SDK answers later, after asking its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        if (failure != null) {
            listener.onFailedToUpdateConsentInfo(failure);
        } else {
            listener.onConsentInfoUpdated(status);
        }
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }
}
