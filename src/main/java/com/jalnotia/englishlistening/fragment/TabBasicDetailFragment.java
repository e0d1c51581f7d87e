/*
 * Loads lessons in the background and shows them in a list and a grid that share one adapter, then
 * sells a one-time in-app product and offers rewarded ads for that adapter. The server handler
 * fills the adapter and only then starts the billing client (which fills in the price) and the
 * rewarded-ad loader, because both write into the adapter. A purchase tap from the adapter comes
 * back through onClickPurchase and opens the billing flow. The purchases listener acknowledges
 * each new purchase, stores the pack as active and restarts the process so the lessons load again
 * with that state. The billing client lives from the first successful load until onDestroy.
 */
package com.jalnotia.englishlistening.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.LessonAdapter;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.WebserviceMess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements the adapter's purchase listener, but it is registered only when pack 1 is inactive,
 * so onClickPurchase can fire only in that mode.
 */
public class TabBasicDetailFragment extends Fragment implements LessonAdapter.OnClickPurchaseConversationListener {

    private View fragment;
    ListView listView;
    GridView gridviewCategory;
    /**
     * Stays null until the server handler runs, so onResume checks it before it refreshes
     * bookmarks.
     */
    ArrayList<GeneralEntry> lessonList;
    LessonAdapter adapter;
    /**
     * Built only after lesson data arrives, so it can still be null in onDestroy.
     */
    BillingClient billingClient;
    /**
     * Holds a loaded ad until it is shown or fails to load; each change is copied into the
     * adapter, which is given null when no ad is ready.
     */
    private RewardedAd rewardedAd;
    ImageView imgPlay;

    //Native Ads
    private List<NativeAd> mNativeAds = new ArrayList<>();
    private AdLoader adLoader;

    public TabBasicDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_lesson, container, false);
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);
        // Returns at once; the views stay empty until the handler below receives the result.
        getData();
        return fragment;
    }

    private void getData() {
        WebserviceMess webserviceMess = new WebserviceMess();
        webserviceMess.setMessId(2);

        // A Handler built with only a callback uses the calling thread's looper; onCreateView runs
        // on the main thread, so the callback can touch views.
        ServerDataController controller = new ServerDataController(getActivity(), new Handler(msg -> {
            // Runs before any null check, so the views fade in even when the request returns
            // nothing.
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridviewCategory, 400);

            WebserviceMess webserviceMess1 = (WebserviceMess) msg.obj;
            if(webserviceMess1 == null){
                return false;
            }
            // Unchecked cast: the controller's data for this message is taken to be a list of
            // GeneralEntry.
            lessonList = (ArrayList<GeneralEntry>) webserviceMess1.getData();
            // The fragment may have been detached while the request ran; without this guard the
            // requireActivity calls below would throw.
            if(lessonList == null || lessonList.isEmpty() || getActivity() == null || !isAdded()){
                return false;
            }
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(lessonList);
            // With pack 1 active the adapter gets no purchase listener, so it has no path back to
            // startPurchaseFlow.
            if(!UtilPurchase.isActivePack(requireActivity(), 1)) {
                adapter = new LessonAdapter(getActivity(), lessonList, false, false);
                adapter.setOnClickPurchaseConversationListener(this);
            } else {
                adapter = new LessonAdapter(getActivity(), lessonList, true, false);
            }


            listView.setAdapter(adapter);
            // One adapter feeds both views, so setData and setProductPrice update both at once.
            gridviewCategory.setAdapter(adapter);

            // Started only after the adapter exists; queryProductDetails calls
            // adapter.setProductPrice without a null check.
            buildAndConnectBillingClient();
            loadRewardedAd();
            return false;
        }), webserviceMess);
        controller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing before the first load. After that it re-reads bookmarks into the same list,
        // for example after the user returns from a lesson.
        if(adapter != null && lessonList != null) {
            BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
            bookMarkDB.setLessonBookMark(lessonList);
            adapter.setData(lessonList);
            adapter.notifyDataSetChanged();
        }
    }

    private void buildAndConnectBillingClient() {
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    } else {
                        String message = billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ?
                                "Purchase canceled" : "Error: " + billingResult.getDebugMessage();
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }).enablePendingPurchases().build();
        connectBillingClient();
    }

    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Runs for every setup result; only an OK query result below changes the price.
                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId("com.jalnotia.englishlistening.basiclistening").setProductType(BillingClient.ProductType.INAPP).build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Only one product is requested, so only the first entry is used.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                ProductDetails productDetails = productDetailsList.get(0);
                // requireNonNull throws if the product has no one-time offer details.
                String pp = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                // An empty formatted price falls back to the string resource.
                if(!pp.isEmpty()) {
                    adapter.setProductPrice(pp);
                } else {
                    adapter.setProductPrice(getString(R.string.price_19k));
                }
            }
        });
    }

    private void startPurchaseFlow() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.jalnotia.englishlistening.basiclistening");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // Product details are queried again on every tap, and the flow is launched only for the
        // entry whose id matches the requested product.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals("com.jalnotia.englishlistening.basiclistening")) {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        billingClient.launchBillingFlow(requireActivity(), purchaseParams);
                    }
                }
            } else {
                // Handle error in case product details cannot be retrieved
                Toast.makeText(requireActivity(), "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases and purchases that are already acknowledged pass through untouched;
        // only a purchased, unacknowledged one is acknowledged here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
                // The acknowledgement can complete after the fragment has detached, and
                // requireActivity would then throw.
                if(!isAdded()) {
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchase acknowledged successfully
                    if (purchase.getSkus().contains("com.jalnotia.englishlistening.basiclistening")) {
                        // Stores the pack flag before the restart, so the next getData can build
                        // the adapter in purchased mode.
                        ReferenceControl.setActivePack(requireActivity(), "com.jalnotia.englishlistening.basiclistening", true);
                        restartApp();
                    }
                }
            });
        }
    }

    private void restartApp() {
        // From Q on, the launch intent is started and then the process exits. Before Q, an alarm
        // starts HomeActivity about 100 ms after the exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent mStartActivity = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName() );
            requireActivity().finishAffinity();
            requireActivity().startActivity(mStartActivity);
            System.exit(0);
        } else {
            Intent mStartActivity = new Intent(requireActivity(), HomeActivity.class);
            int mPendingIntentId = 5749329;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so only the newest restart intent fires.
            PendingIntent mPendingIntent = PendingIntent.getActivity(requireActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    private void loadRewardedAd() {
        // Also called from the dismiss callback, which can arrive after the fragment has detached.
        if (!isAdded()) return;
        // No ads load while pack 1 is active.
        if(UtilPurchase.isActivePack(requireActivity(), 1)) {
            return;
        }
        Bundle extras = new Bundle();
        // Without ad consent, the request asks for non-personalized ads through the npa extra.
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        String adUnitId = getString(R.string.admob_id_rewarded);

        RewardedAd.load(requireActivity(), adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                Log.d("AdMob", "Rewarded ad loaded");
                // Stored here and passed to the adapter, which can show it from a lesson row.
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("AdMob", "Ad dismissed");
                        // Loads the next ad after each dismissal, so one is ready again while the
                        // fragment stays added.
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("AdMob", "Ad failed to show");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Set the rewarded ad to null so it's not used again
                        rewardedAd = null;
                        // Clears the adapter's copy as well, so it cannot show the same ad twice.
                        if(adapter != null) {
                            adapter.setRewardedAd(rewardedAd);
                        }
                        Log.d("AdMob", "Ad showed");
                    }
                });
                if(adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("AdMob", "Failed to load: " + loadAdError.getMessage());
                // A failed load leaves no ad in the fragment or the adapter.
                rewardedAd = null;
                if(adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
            }
        });

    }
    @Override
    public void onClickPurchase() {
        // Reached only through the adapter listener registered when pack 1 is inactive.
        startPurchaseFlow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the lesson data never loaded, since the client is built only after a
        // successful load.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
