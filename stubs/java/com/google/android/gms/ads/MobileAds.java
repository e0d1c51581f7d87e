/*
 * Stand-in for Google Mobile Ads' MobileAds entry point. initialize() does no work and calls the
 * completion listener on the main thread; setRequestConfiguration() just keeps the configuration.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {
                }));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
