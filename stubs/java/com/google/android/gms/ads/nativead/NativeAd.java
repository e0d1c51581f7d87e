/*
 * Stand-in for Google Mobile Ads' NativeAd. No native ad ever loads in the stand-in SDK, so
 * nothing implements it; it only declares the assets the app reads.
 * Unlike the real SDK, it extends the stand-in of the old formats.UnifiedNativeAd (which declares
 * the text, icon, price, store, rating and advertiser getters), so a NativeAd can also be passed
 * where the app's older adapters still expect a UnifiedNativeAd.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

public abstract class NativeAd extends UnifiedNativeAd {

    public abstract List<Image> getImages();

    public abstract MediaContent getMediaContent();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
