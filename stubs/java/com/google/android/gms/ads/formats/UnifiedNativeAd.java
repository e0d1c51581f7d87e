/*
 * Stand-in for the old Google Mobile Ads formats.UnifiedNativeAd (removed from the real SDK). No
 * ad ever loads in the stand-in SDK, so nothing implements it; it only declares the assets the
 * app reads. The stand-in nativead.NativeAd extends it, so the app's older adapters accept the
 * NativeAd objects the rest of the app holds. The icon uses the nativead.NativeAd.Image stand-in.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.nativead.NativeAd;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();
}
