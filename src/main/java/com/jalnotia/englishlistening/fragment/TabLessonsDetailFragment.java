/*
 * Shows the entries of one content type as a list and a grid, first fetching that type's database
 * file into local storage if it is not there yet. onCreateView starts two independent asynchronous
 * chains: downloadData leads to getEntries, whose handler builds the adapter and only then sets up
 * billing, while loadRewardedAd fetches an ad in parallel. Billing setup queries the product price
 * and pushes it into the adapter. A purchase tap in the adapter comes back through
 * onPurchaseClicked, and a completed purchase is acknowledged, the matching packs are stored as
 * active, and the app restarts. The ad, the price and the adapter live in fields shared by these
 * callbacks, so every callback null-checks the adapter before updating it.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.TabLessonDetailAdapter;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.common.WebserviceMess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements the adapter's click listener so that a purchase tap inside a row is routed back here
 * into the billing flow.
 */
public class TabLessonsDetailFragment extends Fragment implements TabLessonDetailAdapter.OnClickItemListener {
    private View fragment;
    /**
     * Overwritten from the arguments in onCreate, then selects the layout, the database file, the
     * request message id and the product SKU; only 6, 15 and 16 have their own branches.
     */
    private int contentType = 3;
    /**
     * List index scrolled to after the entries load; it stays 0 when the single-argument factory
     * is used.
     */
    private int position = 0;
    /**
     * Allows at most one fresh downloadData call after an empty result before the empty view is
     * shown.
     */
    private boolean downloadRetried = false;
    ArrayList<GeneralEntry> lessonList;
    ListView listView;
    GridView gridviewCategory;
    TabLessonDetailAdapter adapter;
    /**
     * Null while no ad is ready; set when an ad loads and cleared when it shows or fails to load,
     * with each change mirrored into the adapter.
     */
    private RewardedAd rewardedAd;
    BillingClient billingClient;
    /**
     * Stays null until the product query or the string fallback sets it, so a disconnect before
     * either can pass null to the adapter.
     */
    String price;
    ImageView imgPlay;

    public static TabLessonsDetailFragment newInstance(int contentType) {
        TabLessonsDetailFragment fragment = new TabLessonsDetailFragment();
        Bundle args = new Bundle();
        // The boxed Integer is read back with getInt in onCreate, which works because the bundle
        // holds an Integer under this key.
        args.putSerializable("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", contentType);
        fragment.setArguments(args);
        return fragment;
    }

    public static TabLessonsDetailFragment newInstance(int contentType, int position) {
        TabLessonsDetailFragment fragment = new TabLessonsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", contentType);
        args.putSerializable("EXTRA_POSITION_ENTRY", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so any state has to
     * travel in the arguments bundle, as the factories do.
     */
    public TabLessonsDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to 3, the same as the field's default.
            this.contentType = bundle.getInt("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", 3);
            this.position = bundle.getInt("EXTRA_POSITION_ENTRY", this.position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must provide every view looked up below and in getEntries, because the
        // lookups run whichever layout was inflated.
        if (this.contentType == 15) {
            this.fragment = inflater.inflate(R.layout.fragment_tab_entertainment, container, false);
        } else {
            this.fragment = inflater.inflate(R.layout.fragment_tab_lesson_detail, container, false);
        }
        this.listView = (ListView) this.fragment.findViewById(R.id.listcategory);
        this.gridviewCategory = (GridView) this.fragment.findViewById(R.id.gridview_category);
        this.imgPlay = this.fragment.findViewById(R.id.img_play);
        this.listView.setSelector(R.color.transparent);
        this.gridviewCategory.setSelector(R.color.transparent);
        // Both calls below are asynchronous, so either the entries or the ad may arrive first;
        // setRewardedAd in getEntries and the null checks in the ad callbacks cover both orders.
        downloadData();

        loadRewardedAd();

        return this.fragment;
    }

    private void downloadData() {
        File dir = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2097152L, true);
        // When no storage directory qualifies, the method returns without calling getEntries, so
        // no entries are requested.
        if (dir == null) {
            return;
        }
        String savePath = dir.getAbsolutePath() + File.separator + "data";
        String fileName = "";
        String url = "";
        if (this.contentType == 6) {
            fileName = "lesson.db";
            url = "https://www.dropbox.com/scl/fi/FILE_ID_PLACEHOLDER/lesson_v6.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
        } else if (this.contentType == 15) {
            fileName = "entertainment.db";
            url = "https://www.dropbox.com/scl/fi/FILE_ID_PLACEHOLDER/entertainment_v1.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
        } else if (this.contentType == 16) {
            fileName = "lesson_chem.db";
            url = "https://www.dropbox.com/scl/fi/FILE_ID_PLACEHOLDER/lesson_chem_v0.db?rlkey=RLKEY_PLACEHOLDER&dl=1";
        }

        File fileTemp = new File(savePath, fileName);
        // An existing file is used as it is, without any network check.
        if (!fileTemp.exists()) {
            // Offline with no file, the entries are still requested; if they come back empty, the
            // handler shows the empty view because isOnline is false.
            if (!UtilFunction.isOnline(getActivity())) {
                getEntries();
                return;
            }
            AndroidNetworking.download(url, savePath, fileName).setTag("downloadDatabase").setPriority(Priority.HIGH).build().setDownloadProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(long bytesDownloaded, long totalBytes) {
                    // Progress is not shown
                }
            }).startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // Success and failure both continue to getEntries; a failed download is
                    // handled by the handler's empty-result branch.
                    getEntries();
                }

                @Override
                public void onError(ANError anError) {
                    getEntries();
                }
            });
        } else {
            getEntries();
        }
    }

    private void getEntries() {
        // The message id tells the controller which query to run (10, 13 or 14 for types 6, 15 and
        // 16), and the content type itself travels as the message data.
        WebserviceMess message = new WebserviceMess();
        if (this.contentType == 6) {
            message.setMessId(10);
        } else if (this.contentType == 15) {
            message.setMessId(13);
        } else if (this.contentType == 16) {
            message.setMessId(14);
        }

        message.setData(this.contentType);
        // The Handler takes the current looper, the main one here, so the callback below may touch
        // views; it returns false every time, leaving the message to the Handler's default
        // handling.
        new ServerDataController(getActivity(), new Handler(msg -> {
            // The views are revealed and the progress hidden before any check, so even a null or
            // empty result ends the loading state.
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridviewCategory, 400);
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);

            WebserviceMess mess = (WebserviceMess) msg.obj;
            if (mess == null) return false;
            lessonList = (ArrayList) mess.getData();
            // Stops here once the fragment is detached, because requireActivity would throw from
            // this point on.
            if (getActivity() == null || !isAdded()) return false;
            if (lessonList == null || lessonList.isEmpty()) {
                // Example: the first empty result while online sets downloadRetried and calls
                // downloadData again; if that also yields nothing, ln_empty becomes visible. An
                // empty result while offline shows it at once.
                if (!UtilFunction.isOnline(getActivity()) || downloadRetried) {
                    fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                } else {
                    downloadRetried = true;
                    downloadData();
                }
                return false;
            }
            // Pro users get the unlocked flag and the full size; type 15 passes 7 instead of the
            // size; every other type passes the full size with its own pack state.
            if (UtilPurchase.isProActive(requireActivity())) {
                adapter = new TabLessonDetailAdapter(requireActivity(), lessonList, true, lessonList.size(), this);
            } else if (this.contentType == 15) {
                adapter = new TabLessonDetailAdapter(requireActivity(), lessonList, UtilPurchase.isActivePack(requireActivity(), this.contentType), 7, this);
            } else {
                adapter = new TabLessonDetailAdapter(requireActivity(), lessonList, UtilPurchase.isActivePack(requireActivity(), this.contentType), lessonList.size(), this);
            }
            // Hands over whatever ad exists now, possibly null; an ad that arrives later is pushed
            // by loadRewardedAd.
            adapter.setRewardedAd(rewardedAd);

            // Registered before setAdapter so that the first layout after the items arrive
            // performs the scroll; the listener removes itself so that later layouts do not jump
            // back to the saved position.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener to avoid duplicate scrolls
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Scroll to the saved position
                    listView.smoothScrollToPosition(position);
                }
            });

            listView.setAdapter(adapter);
            gridviewCategory.setAdapter(adapter);
            // Billing starts only after the adapter exists, so an adapter is present whenever
            // onPurchaseClicked fires and billingClient is already built by then.
            buildAndConnectBillingClient();
            return false;
        }), message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* Purchase */
    private void buildAndConnectBillingClient() {
        // The listener receives every purchase update: an OK result with purchases sends each one
        // to handlePurchase, and any other result shows a toast.
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener((billingResult, purchases) -> {
                    // Handle purchase updates
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // Loop through each purchase
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    } else {
                        String errorMessage;
                        // A user cancel gets a fixed message; any other failure shows the
                        // library's debug message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            errorMessage = "Purchase canceled";
                        } else {
                            errorMessage = "Error: " + billingResult.getDebugMessage();
                        }
                        Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                })
                .enablePendingPurchases()
                .build();

        // Start the connection
        connectBillingClient();
    }

    private void connectBillingClient() {
        // onBillingSetupFinished queries the price whatever the setup result code is.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup finished, query the product price
                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Pushes the last known price, which may still be null, to the adapter.
                if (adapter != null) {
                    adapter.setProductPrice(price);
                }
            }
        });
    }

    private void queryProductDetails() {
        // Prepare the List of Products to Query
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // Queries a single in-app product, whose SKU comes from UtilPurchase.getSkuPack for this
        // content type.
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(UtilPurchase.getSkuPack(contentType))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // Query product details asynchronously
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Only the first returned product is used; a failed or empty query leaves price
            // unchanged.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                // requireNonNull throws NullPointerException inside this callback when the product
                // has no one-time purchase offer.
                price = Objects.requireNonNull(productDetailsList.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
                if (!TextUtils.isEmpty(price)) {
                    if (adapter != null) {
                        adapter.setProductPrice(price);
                    }
                } else {
                    // A blank formatted price falls back to the fixed string resources.
                    getPriceForContentType(this.contentType);
                }
            }
        });
    }

    private void getPriceForContentType(int content) {
        // fallback
        if (content == 6) {
            price = getString(R.string.price_19k);
        } else {
            price = getString(R.string.price_10k);
        }
        if (adapter != null) {
            adapter.setProductPrice(price);
        }
    }

    /**
     * Looks the product up again with the SkuDetails API, separately from the ProductDetails price
     * query, and relies on billingClient having been built in getEntries.
     */
    private void startPurchaseFlow() {
        // Query available products (in-app purchases)
        String sku = UtilPurchase.getSkuPack(contentType);
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // The billing flow is launched only for an entry whose SKU matches the
                    // requested one.
                    if (skuDetails.getSku().equals(sku)) {
                        // Launch the purchase flow for the selected product
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(requireActivity(), flowParams);
                    }
                }
            } else {
                // Shown when the query fails or returns a null list.
                Toast.makeText(requireActivity(), "Unable to retrieve product details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are processed; any other state
        // falls through with nothing done.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            // Acknowledge the purchase
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Update app state after successful acknowledgment
                    for (String id : UtilPurchase.skuList) {
                        if (purchase.getSkus().contains(id)) {
                            ReferenceControl.setActivePack(requireActivity(), id, true);
                        }
                    }
                    restartApp();
                }
            });
        }
    }

    private void restartApp() {
        // On Q and newer the launch intent is started directly before the process exits; older
        // versions schedule HomeActivity through AlarmManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = requireActivity().getPackageManager().getLaunchIntentForPackage(requireActivity().getPackageName());
            requireActivity().finishAffinity();
            requireActivity().startActivity(intent);
            System.exit(0);
        } else {
            Intent mStartActivity = new Intent(requireActivity(), HomeActivity.class);
            int mPendingIntentId = 5749329;
            PendingIntent mPendingIntent = PendingIntent.getActivity(requireActivity(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms later from the system service, after System.exit has ended
            // this process, and then opens HomeActivity.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    @Override
    public void onPurchaseClicked() {
        // Adapter callback; billingClient exists by then because it is built in the same handler
        // run that created the adapter.
        startPurchaseFlow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client exists only if entries loaded successfully, hence the null check.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    private void loadRewardedAd() {
        // Needed because this method is also called from the ad's dismissal callback, which can
        // run after the fragment is detached, when requireActivity would throw.
        if (!isAdded()) {
            return;
        }
        // No ad is loaded for users who own this content type's pack.
        if (UtilPurchase.isActivePack(requireActivity(), this.contentType)) {
            return;
        }
        Bundle extras = new Bundle();
        // npa set to 1 asks for non-personalized ads when the consent manager does not allow ad
        // requests.
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        String adUnitId = getString(R.string.admob_id_rewarded);
        RewardedAd.load(requireActivity(), adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // Stored and forwarded at once, so an adapter built earlier receives the ad as
                // soon as it is ready.
                rewardedAd = ad;
                if (adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
                Log.d("AdMob", "Rewarded ad loaded");

                // Set the callback for when the ad is dismissed
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dismissal triggers the next load, so a fresh ad follows every one that
                        // was shown.
                        Log.d("AdMob", "Ad dismissed");
                        // Load another ad
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("AdMob", "Ad failed to show");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad shows so the adapter cannot show the same ad
                        // twice; the replacement arrives after dismissal.
                        rewardedAd = null;
                        if (adapter != null) {
                            adapter.setRewardedAd(rewardedAd);
                        }
                        Log.d("AdMob", "Ad showed");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("AdMob", "Failed to load: " + adError.getMessage());
                // A failed load leaves the adapter with null and does not retry here.
                rewardedAd = null;
                if (adapter != null) {
                    adapter.setRewardedAd(rewardedAd);
                }
            }
        });
    }
}
