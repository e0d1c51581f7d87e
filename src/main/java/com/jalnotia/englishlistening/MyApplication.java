/*
 * Applies the stored night mode at process start and owns a single AppOpenAdManager, which callers
 * reach through loadAd and showAdIfAvailable. The manager keeps one app-open ad with its load time
 * and flags for loading and showing. Showing either runs the ad, or calls the listener at once and
 * starts a load for next time. Every dismissal or show failure clears the ad, notifies the
 * listener and loads again.
 */
package com.jalnotia.englishlistening;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class MyApplication extends Application {
    private AppOpenAdManager appOpenAdManager;
    public static final String TEST_DEVICE_HASHED_ID = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any activity is created, so every screen starts in the stored mode.
        AppCompatDelegate.setDefaultNightMode(ReferenceControl.getNightMode(this));

        appOpenAdManager = new AppOpenAdManager(this);
    }

    public void loadAd(Activity activity) {
        appOpenAdManager.loadAd(activity);
    }

    public void showAdIfAvailable(
            @NonNull final Activity activity,
            @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Its state is shared across activities because a single instance lives in the application.
     */
    private class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";
        private static final String AD_UNIT_ID_TEST = "ca-app-pub-3940256099942544/9257395921";
        private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        private long loadTime = 0;

        public AppOpenAdManager(MyApplication myApplication) {

        }

        /**
         * The age in milliseconds is compared against hours times 3600000; for 4 hours the limit
         * is 14,400,000 ms.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        public boolean isAdAvailable() {
            // An ad loaded more than 4 hours ago counts as unavailable, so the next load call
            // replaces it.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        public void loadAd(Context context) {
            // Prevents duplicate requests while one is in flight or a fresh ad is already held.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }
            isLoadingAd = true;
            Bundle extras = new Bundle();
            if (!GoogleMobileAdsConsentManager.getInstance(context.getApplicationContext()).canRequestAds()) {
                extras.putString("npa", "1");
            }

            AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            AppOpenAd.load(
                    context,
                    AD_UNIT_ID,
                    request,
                    new AppOpenAd.AppOpenAdLoadCallback() {

                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // Records the load moment that isAdAvailable measures the 4-hour age
                            // against.
                            loadTime = (new Date()).getTime();
                            Log.d(LOG_TAG, "Ad was loaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            Log.d(LOG_TAG, loadAdError.getMessage());
                            isLoadingAd = false;
                        }
                    });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        public void showAdIfAvailable(
                @NonNull final Activity activity,
                @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
            // Returns without calling the listener while an ad is on screen.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            // The caller is released at once through the listener, then a load starts so an ad may
            // be ready next time.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
                return;
            }

            // The dismiss and failure paths both drop the ad, since an app-open ad is shown only
            // once, then reset the flag, notify the caller and reload.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d(LOG_TAG, "Ad dismissed fullscreen content.");
                            appOpenAd = null;
                            isShowingAd = false;
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            Log.d(LOG_TAG, adError.getMessage());
                            appOpenAd = null;
                            isShowingAd = false;
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "Ad showed fullscreen content.");
                        }
                    });
            // Set before show, so a second call during display returns early.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
}
