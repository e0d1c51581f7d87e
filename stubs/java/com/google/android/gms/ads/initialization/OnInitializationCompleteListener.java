/*
 * Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the lambda passed to
 * MobileAds.initialize()).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
