package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMob adapter (the SDK is not served here): only the class that
 * keys an ad request's network extras.
 */
public final class AdMobAdapter {
}
