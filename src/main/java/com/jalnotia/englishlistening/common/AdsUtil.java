/*
 * Places an adaptive anchored banner ad into a container view. The two variants differ only in
 * where the container and divider are looked up: the activity's window or a supplied view. Each
 * call checks, in order, for a null argument, an active pro purchase, no network, a landscape
 * non-tablet screen, an empty ad unit id and a missing container, and returns quietly on any of
 * them. Otherwise it sizes a new AdView to the screen width and builds a request, marked
 * non-personalized when the consent manager says ads cannot be requested. It starts loading after
 * 200 ms on the main thread, and the view is attached only once loading succeeds.
 */
package com.jalnotia.englishlistening.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnotia.englishlistening.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import mivavo.lib.common.UtilFunction;

public class AdsUtil {

    public static void addAdMod(Activity act) {
        if (act == null) {
            return;
        }
        // Pro users never get a banner, and this check runs before any view lookup or ad object is
        // created.
        if (UtilPurchase.isProActive(act)) {
            return;
        }
        if (!UtilFunction.isOnline(act)) {
            return;
        }
        // Phones in landscape are skipped, while tablets get a banner in either orientation.
        if (UtilFunction.isLandScape(act) && !UtilFunction.isTablet(act)) {
            return;
        }
        final String adUnitId = act.getString(R.string.admob_id_banner);
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        // The container must exist in the activity's current layout; screens without
        // R.id.ad_view_container get no ad and no error.
        final FrameLayout adContainerView = act.findViewById(R.id.ad_view_container);
        if (adContainerView == null) {
            return;
        }

           final AdView adView = new AdView(act);
            adView.setAdUnitId(adUnitId);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float adWidthPixels = displayMetrics.widthPixels;
            float density = displayMetrics.density;
            // Converts pixels to the density-independent width the adaptive size call takes. For
            // example, 1080 px at density 2.75 gives 392.7, which truncates to 392.
            int adWidth = (int) (adWidthPixels / density);

            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(act, adWidth);
            adView.setAdSize(adSize);

            Bundle extras = new Bundle();
            // When the consent manager reports that ads cannot be requested, the npa extra with
            // value 1 is added; otherwise the extras bundle goes out empty.
            if (!GoogleMobileAdsConsentManager.getInstance(act).canRequestAds()) {
                extras.putString("npa", "1");
            }

            final AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Clearing the container first means a banner from an earlier call is
                    // replaced, not stacked, when the new one loads.
                    adContainerView.removeAllViews();
                    adContainerView.addView(adView);
                    act.findViewById(R.id.ad_line).setVisibility(View.VISIBLE);
                    Log.d("AdMob", "Banner loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.w("AdMob", "Banner failed: " + loadAdError.getMessage());
                }
            });

            // Load the banner after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Posting to the main looper keeps loadAd on the UI thread, whichever thread
                // called addAdMod.
                adView.loadAd(adRequest);
            }, 200);
        }

    /**
     * Same flow as the overload above, but the container and the ad_line divider are searched
     * under the given view. The activity still supplies the context, strings and screen metrics.
     */
    public static void addAdMod(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        if (view == null) {
            return;
        }
        if (UtilPurchase.isProActive(activity)) {
            return;
        }
        if (!UtilFunction.isOnline(activity)) {
            return;
        }
        if (UtilFunction.isLandScape(activity) && !UtilFunction.isTablet(activity)) {
            return;
        }
        final String adUnitId = activity.getString(R.string.admob_id_banner);
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        final FrameLayout adContainerView = view.findViewById(R.id.ad_view_container);
        if (adContainerView == null) {
            return;
        }

        final AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float adWidthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (adWidthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        adView.setAdSize(adSize);

        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(activity).canRequestAds()) {
            extras.putString("npa", "1");
        }

        final AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainerView.removeAllViews();
                adContainerView.addView(adView);
                view.findViewById(R.id.ad_line).setVisibility(View.VISIBLE);
                Log.d("AdMob", "Banner loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.w("AdMob", "Banner failed: " + loadAdError.getMessage());
            }
        });

        // Load the banner after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            adView.loadAd(adRequest);
        }, 200);
    }
}
