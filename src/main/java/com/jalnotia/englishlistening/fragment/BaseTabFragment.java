/*
 * Gives the home tabs their shared purchase and ad code. Buying takes three steps.
 * buildAndConnectBillingClient stores the process-wide BillingManager and registers a purchase
 * listener. startPurchaseFlow queries the pack's in-app product and launches Play's billing flow.
 * The listener then acknowledges each new purchase, records its products as owned in
 * ReferenceControl and restarts the app. refreshAd loads one native ad, asking for
 * non-personalized ads when consent doesn't allow normal requests, and populateNativeAdView fills
 * the inflated ad layout. startPurchaseFlow needs billingManager set first, and a loaded ad needs
 * fragment set.
 */
package com.jalnotia.englishlistening.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.BillingManager;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base of the home tabs. Subclasses inflate their root into {@link #fragment}, call
 * buildAndConnectBillingClient() before handing billingManager's client to their adapters, buy a
 * pack with startPurchaseFlow(contentType) and show a native ad in the root's ads_fragment slot
 * with refreshAd(inflater).
 */
public abstract class BaseTabFragment extends Fragment {
    /**
     * The subclass sets this root view. The ad callback looks up the ads_fragment slot in it, so
     * it must be set before any ad loads.
     */
    protected View fragment;
    /**
     * Null until buildAndConnectBillingClient runs; startPurchaseFlow and handlePurchase both
     * dereference it.
     */
    protected BillingManager billingManager;

    /**
     * Uses the process-wide BillingManager. Its purchase listener is the one given by the first
     * caller in the process; it works with the activity it was built with, which may outlive this
     * fragment's attachment.
     */
    protected void buildAndConnectBillingClient() {
        // The activity is captured once, so the listener keeps this activity after the fragment
        // detaches, where requireActivity would throw.
        Activity activity = requireActivity();
        billingManager = BillingManager.getInstance(activity, (billingResult, list) -> {
            // OK with a null list doesn't match here or the cancel case. It falls to the last
            // branch, which shows "Error: " plus the debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(activity, purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(activity, "Purchase canceled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * packCode is a content type; UtilPurchase.getSkuPack maps it to the pack's product id.
     */
    protected void startPurchaseFlow(int packCode) {
        // When offline, the user gets the no-connection message and nothing is queried.
        if (!UtilFunction.isOnline(requireActivity())) {
            UtilToast.showMessage(R.string.no_internet_connect, requireActivity());
            return;
        }

        // The pack code maps to a single product id, so the query asks for exactly one product.
        String sku = UtilPurchase.getSkuPack(packCode);
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        // INAPP selects one-time products, not subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // The callback runs later and calls requireActivity, so the fragment must still be
        // attached when the product details return.
        billingManager.getBillingClient().querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Only the detail matching the requested id starts the flow. A result list
                    // without it starts nothing and shows no message.
                    if (skuDetails.getSku().equals(sku)) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingManager.getBillingClient().launchBillingFlow(requireActivity(), flowParams);
                    }
                }
            } else {
                Toast.makeText(requireActivity(), "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Activity activity, Purchase purchase) {
        // Pending and already acknowledged purchases are skipped, so only a newly completed
        // purchase is acknowledged and unlocked. Play refunds purchases left unacknowledged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingManager.getBillingClient().acknowledgePurchase(acknowledgeParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Every product of the purchase is stored as owned under its own id.
                    for (String sku : purchase.getSkus()) {
                        // Each product is saved as owned under its own id in the app's stored
                        // settings.
                        ReferenceControl.setActivePack(activity, sku, true);
                    }
                    // Restarts only after an OK acknowledgement; if acknowledging fails, nothing
                    // is recorded and the app keeps running.
                    restartApp(activity);
                }
            });
        }
    }

    private void restartApp(Activity activity) {
        // On Android 10 and later, the launcher intent is started right away from the finishing
        // activity. Older versions schedule the relaunch with an alarm instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // finishAffinity closes this task's activities before the fresh launch, so no old
            // screen stays underneath.
            activity.finishAffinity();
            activity.startActivity(mStartActivity);
            // The process ends here; the activity started above is what brings the app back.
            System.exit(0);
        } else {
            Intent mStartActivity = new Intent(activity, HomeActivity.class);
            // Fixed request code for the relaunch intent. FLAG_CANCEL_CURRENT replaces any earlier
            // pending intent with this code.
            int mPendingIntentId = 5749329;
            PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires about 100 ms after the exit below on the wall clock, which gives the
            // process time to die before HomeActivity starts.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    /**
     * Pro users get no ad. Otherwise a loaded native ad replaces whatever the root's ads_fragment
     * slot holds. A tab already replaced when its data arrives asks for none.
     */
    protected void refreshAd(LayoutInflater inflater) {
        // isAdded is checked first because requireActivity throws on a detached fragment. Pro
        // owners stop here with no request.
        if (!isAdded() || UtilPurchase.isProActive(requireActivity())) {
            return;
        }

        // The native ad unit id comes from string resources.
        AdLoader.Builder builder = new AdLoader.Builder(requireActivity(), getString(R.string.admob_id_native));

        builder.forNativeAd(
                nativeAd -> {
                    FrameLayout frameLayout = fragment.findViewById(R.id.ads_fragment);
                    // Inflated with a null parent, so the root's layout_ attributes from XML are
                    // ignored and addView gives it default frame layout params.
                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.card_view_ad_unified_tab_lesson, null);
                    populateNativeAdView(nativeAd, adView);
                    // Clearing first leaves at most one ad in the slot, even when refreshAd runs
                    // more than once.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });

        // Video ads start with sound.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();

        Bundle extras = new Bundle();
        // "npa" = "1" is the AdMob network extra that requests non-personalized ads. It is sent
        // only when consent doesn't allow normal ad requests.
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }

        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Throws NullPointerException if the ad has no media content.
        VideoController vc = Objects.requireNonNull(nativeAd.getMediaContent()).getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // A video ad plays in the media view; otherwise the first image is shown.
        if (vc.hasVideoContent()) {
            // Registering the media view lets the SDK render the video there; the plain image view
            // is hidden.
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            // An image ad with no images hides the image view too, leaving neither view visible.
            if (!images.isEmpty()) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            } else {
                mainImageView.setVisibility(View.GONE);
            }
        }

        // Registering each asset view lets the SDK track impressions and clicks on it.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // These assets aren't in every ad.
        if (nativeAd.getIcon() == null) {
            // Missing icons and advertisers use GONE and free their space. Price, store and stars
            // use INVISIBLE, which keeps the card's layout steady.
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView())).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is registered and filled, so the SDK binds the ad to
        // the finished view.
        adView.setNativeAd(nativeAd);
    }
}
