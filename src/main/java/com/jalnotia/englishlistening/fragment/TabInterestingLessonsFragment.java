/*
 * Shows a list and grid of lessons, sells a one-time in-app unlock for them, and offers a rewarded
 * ad. First it makes sure a local lesson database file exists, downloading it only when absent and
 * the device is online. Then it loads entries through ServerDataController on the thread pool. The
 * result handler fills lessonList and the shared adapter, applies bookmarks, and only then builds
 * the Play Billing client, whose product query sets the price on that adapter. The rewarded ad
 * loads alongside and is pushed into the adapter each time it changes; a confirmed purchase marks
 * the pack active and restarts the app.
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
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.RecommendAdapter;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilRandom;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Also acts as the adapter's click listener, so adapter clicks on the purchase action come back to
 * onClickPurchase.
 */
public class TabInterestingLessonsFragment extends Fragment implements RecommendAdapter.OnClickItemListener {
    ListView listView;
    GridView gridviewCategory;
    RecommendAdapter adapter;
    ArrayList<GeneralEntry> lessonList;
    private View fragment;
    /**
     * Native ads collected by loadNativeAds, held until the loader stops loading and then spliced
     * into lessonList by insertAdsInMenuItems.
     */
    private final List<NativeAd> mNativeAds = new ArrayList<>();
    private AdLoader adLoader;
    /**
     * Null whenever no ad is ready to show: before loading finishes, after a failed load, and from
     * the moment an ad is shown.
     */
    private RewardedAd rewardedAd;
    /**
     * Limits the re-download on an empty result to one attempt, so an empty database cannot loop
     * getEntries and downloadData forever.
     */
    private boolean downloadRetried = false;
    BillingClient billingClient;
    ImageView imgPlay;

    public TabInterestingLessonsFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; nothing reads arguments back.
     */
    public static TabInterestingLessonsFragment newInstance() {
        TabInterestingLessonsFragment fragment = new TabInterestingLessonsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_tab_video_lesson, container, false);
        // Both views are bound to the same adapter later; the layout decides which is visible.
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);

        // Data loading and the rewarded ad request start together; whichever finishes second still
        // reaches the adapter, because both paths check for it.
        downloadData();
        loadRewardedAd();
        return fragment;
    }

    private void downloadData() {
        if (!isAdded()) {
            return;
        }
        // Gives up silently if UtilStorage finds no suitable directory, leaving the progress view
        // showing since getEntries is never reached.
        File destFile = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        if (destFile == null) {
            return;
        }
        // A cached file skips the network entirely, so a newer remote copy is never fetched once
        // one exists.
        if (UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", "interesting_v2.db") != null) {
            getEntries();
        } else {
            // Offline with no file still calls getEntries, so the handler can hide the progress
            // view and show the empty state.
            if (!UtilFunction.isOnline(getActivity())) {
                getEntries();
                return;
            }
            AndroidNetworking.download("https://downloads.example/interesting_v2.db?dl=1", destFile.getAbsolutePath() + File.separator + "data", "interesting_v2.db")
                    .setTag("downloadDatabase")
                    .setPriority(Priority.HIGH)
                    .build()
                    .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {

                    })
                    .startDownload(new DownloadListener() {
                        // Both success and error lead to getEntries; on error the handler sees no
                        // entries and may retry once.
                        @Override
                        public void onDownloadComplete() {
                            getEntries();
                        }

                        @Override
                        public void onError(ANError anError) {
                            getEntries();
                        }
                    });
        }
    }

    /**
     * Asks ServerDataController for lessons with the request fields shown, on the thread pool; the
     * Handler callback receives the WebserviceMess result on the thread that created the Handler.
     */
    private void getEntries() {
        WebserviceMess serviceMess = new WebserviceMess();
        serviceMess.setMessId(9);
        serviceMess.setData(7);
        new ServerDataController(getActivity(), new Handler(msg -> {
            // Views are revealed and the progress indicator hidden before any checks, so they
            // change even when the result is discarded below.
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridviewCategory, 400);
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess mess = (WebserviceMess) msg.obj;
            // Drops the result if the fragment was detached while loading, since later calls such
            // as requireActivity would throw.
            if (mess == null || getActivity() == null || !isAdded()) {
                return false;
            } else {
                lessonList = (ArrayList<GeneralEntry>) mess.getData();
                // Empty result: retry the download once when online, otherwise show the empty
                // layout. Offline, or after the retry, ends at ln_empty.
                if (lessonList == null || lessonList.isEmpty()) {
                    if (!UtilFunction.isOnline(getActivity()) || downloadRetried) {
                        fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                    } else {
                        downloadRetried = true;
                        downloadData();
                    }
                    return false;
                }
                // Marks each entry with its stored bookmark state before it is shown; onResume
                // repeats this to pick up changes made elsewhere.
                BookMarkDB markDB = new BookMarkDB(getActivity());
                markDB.setLessonBookMark(lessonList);
                // The pack check happens only here, when the adapter is built, so a purchase has
                // no effect on this list until the fragment is recreated.
                if (UtilPurchase.isActivePack(requireActivity(), 7)) {
                    adapter = new RecommendAdapter(requireActivity(), lessonList, true, false);
                } else {
                    adapter = new RecommendAdapter(requireActivity(), lessonList, false, false);
                    adapter.setOnClickItemListener(this);
                }
                adapter.setOnClickItemListener(this);
                // Passes whatever ad is ready now, possibly null; the ad callbacks push later
                // changes.
                adapter.setRewardedAd(rewardedAd);
                listView.setAdapter(adapter);
                gridviewCategory.setAdapter(adapter);
                // Billing is set up only after lessons are shown, because the product query writes
                // its price into this adapter.
                buildAndConnectBillingClient();
            }
            return false;
        }), serviceMess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are null until the first successful load, so an early resume does nothing.
        if (adapter != null && lessonList != null) {
            BookMarkDB db = new BookMarkDB(getActivity());
            db.setLessonBookMark(lessonList);
            adapter.setData(lessonList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one native ad for users where isProActive is false and passes the non-personalized
     * extra when consent does not allow personalized ads.
     */
    private void loadNativeAds() {
        if (!isAdded()) {
            return;
        }
        if (UtilPurchase.isProActive(requireActivity())) {
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(requireActivity(), getString(R.string.admob_id_native));
        adLoader = builder.forNativeAd(ad -> {
                    mNativeAds.add(ad);
                    // Splicing waits until the loader is idle, so all ads from a batch are
                    // inserted in one pass.
                    if (!adLoader.isLoading()) {
                        insertAdsInMenuItems();
                    }
                })
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                Log.e(
                                        "MainActivity",
                                        "The previous native ad failed to load. Attempting to"
                                                + " load another.");
                                // A failure also triggers insertion, so ads that did arrive are
                                // still placed; an empty collection returns at once.
                                if (!adLoader.isLoading()) {
                                    insertAdsInMenuItems();
                                }
                            }
                        })
                .build();
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        // The count argument asks the loader for a single ad.
        adLoader.loadAds(adRequest, 1);
    }

    /**
     * Inserts the loaded native ads into the lesson list at spread-out positions.
     */
    private void insertAdsInMenuItems() {
        // Guards the division below against zero ads.
        if (mNativeAds.size() <= 0) {
            return;
        }

        // Spreads ads evenly. With 10 lessons and 2 ads, the offset is 10/2+1 = 6; a first index
        // of 3 gives slots 3 and 9.
        int offset = (lessonList.size() / mNativeAds.size()) + 1;
        // The first ad lands near the top rather than at position zero.
        int index = UtilRandom.random(3, 4);
        for (NativeAd ad : mNativeAds) {
            GeneralEntry ads = new GeneralEntry();
            ads.setType(100);
            ads.setUnifiedNativeAd(ad);
            // The marker type 100 is how isHasNativeAds and the adapter tell ad rows from lessons.
            lessonList.add(index, ads);
            if (adapter != null) {
                adapter.setData(lessonList);
                adapter.notifyDataSetChanged();
            }
            index = index + offset;
            // Clamps to the last index. Continuing the example, after the second insert the size
            // is 12, and 9+6 = 15 is cut to 11.
            if (index > lessonList.size() - 1) {
                index = lessonList.size() - 1;
            }
        }
    }

    /**
     * True once any entry carries the ad marker type set in insertAdsInMenuItems.
     */
    private boolean isHasNativeAds() {
        if (lessonList != null && !lessonList.isEmpty()) {
            for (GeneralEntry item : lessonList) {
                if (item.getType() == 100) {
                    return true;
                }
            }
        }
        return false;
    }

    private void buildAndConnectBillingClient() {
        // The listener gets every purchase update; successes go to handlePurchase and anything
        // else shows a toast, with a separate text for user cancel.
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener((billingResult, purchases) -> {
                    // Handle purchases
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    } else {
                        String message;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            message = "Purchase canceled";
                        } else {
                            message = "Error: " + billingResult.getDebugMessage();
                        }
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                })
                .enablePendingPurchases()
                .build();

        // The client must be connected before any query, so connecting follows directly on
        // building.
        connectBillingClient();
    }

    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queries the price whatever the setup result code is; a failed setup surfaces as
                // a non-OK code in the query callback.
                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Fetches the one-time product and shows its formatted price in the adapter, falling back to a
     * fixed string resource when the price text is empty.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.jalnotia.englishlistening.interesting")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                ProductDetails productDetails = productDetailsList.get(0);
                // Throws if the product has no one-time offer details, for example when it is
                // configured as another type.
                String price = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                if (!price.isEmpty()) {
                    adapter.setProductPrice(price);
                } else {
                    adapter.setProductPrice(getString(R.string.price_19k));
                }
            }
        });
    }

    /**
     * Looks up the same product ID through the older SKU query and launches the billing flow for
     * the matching entry; errors only show a toast.
     */
    private void startPurchaseFlow() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.jalnotia.englishlistening.interesting");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Filters by ID because the result list could hold entries other than the one
                    // requested.
                    if (skuDetails.getSku().equals("com.jalnotia.englishlistening.interesting")) {
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(requireActivity(), purchaseParams);
                    }
                }
            } else {
                // Handle error fetching SKU details
                Toast.makeText(requireActivity(), "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases and already acknowledged ones are skipped here; a pending purchase
        // comes back through the listener when its state changes.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // Play Billing refunds purchases that go unacknowledged, so the pack is unlocked only
            // after acknowledgement succeeds.
            billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Stores the unlock and restarts so the pack check in getEntries and
                    // loadRewardedAd runs again with the new state.
                    ReferenceControl.setActivePack(requireActivity(), "com.jalnotia.englishlistening.interesting", true);
                    restartApp();
                }
            });
        }
    }

    /**
     * Kills the process and relaunches, so every screen starts over and reads the stored pack
     * state again.
     */
    private void restartApp() {
        Intent intent;
        // From Android 10 the launcher intent is started directly before exiting; older versions
        // use an alarm instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName());
            requireActivity().finishAffinity();
            requireActivity().startActivity(intent);
            System.exit(0);
        } else {
            intent = new Intent(requireActivity(), HomeActivity.class);
            // The fixed request code plus FLAG_CANCEL_CURRENT replaces any earlier pending restart
            // instead of queueing a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(requireActivity(), 5749329, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            // Fires 100 ms from now, after System.exit has ended the current process.
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            System.exit(0);
        }
    }

    // Function to load a rewarded ad
    private void loadRewardedAd() {
        // Pack holders get no rewarded ad; the adapter keeps a null ad.
        if (!isAdded()) {
            return;
        }
        if (UtilPurchase.isActivePack(requireActivity(), 7)) {
            return;
        }

        // The npa extra asks AdMob for non-personalized ads when the consent manager does not
        // allow personalized requests.
        Bundle extras = new Bundle();
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        String adUnitId = getString(R.string.admob_id_rewarded);
        RewardedAd.load(requireActivity(), adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                Log.d("AdMob", "Rewarded ad loaded");
                // The callback is set before the ad reaches the adapter, so any show already goes
                // through the reload and clearing logic.
                rewardedAd = ad;

                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dismissal starts a new load, keeping one ad ready after each view.
                        Log.d("AdMob", "Ad dismissed");
                        // Reload the ad after it's dismissed
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d("AdMob", "Ad failed to show");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad is on screen, so the adapter cannot show a
                        // used ad again before the reload finishes.
                        rewardedAd = null;
                        if (adapter != null) {
                            adapter.setRewardedAd(rewardedAd);
                        }
                        Log.d("AdMob", "Ad showed");
                    }
                });
                if (adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("AdMob", "Failed to load: " + loadAdError.getMessage());
                // The adapter gets null so it knows no ad is available; nothing retries the load
                // after a failure.
                rewardedAd = null;
                if (adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
            }
        });
    }

    /**
     * Called by the adapter when the user taps the purchase action.
     */
    @Override
    public void onClickPurchase() {
        startPurchaseFlow();
    }

    /**
     * Ends the billing connection opened in connectBillingClient; the null check covers a fragment
     * destroyed before lessons loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
