/*
 * Stand-in for Google Mobile Ads' AdListener. With the stand-in SDK only onAdFailedToLoad() is
 * ever called, on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
