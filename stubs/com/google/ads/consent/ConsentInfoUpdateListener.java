package com.google.ads.consent;

/** Stand-in for the Google consent SDK's ConsentInfoUpdateListener (the SDK is not served here). */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
