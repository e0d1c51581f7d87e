/*
 * Shows the lessons for one content type in a list and a grid, and attaches purchase and
 * rewarded-ad state to each lesson. onCreateView connects billing and calls downloadData, which
 * picks a database file for the content type, sometimes starts a rewarded-ad load, and downloads
 * the file when it is not cached. getEntries then loads the entries through ServerDataController.
 * Its Handler callback fills lessonList, marks bookmarks, builds the adapter and queries the pack
 * price. The fields lessonList, adapter and rewardedAd are shared between these callbacks and
 * onResume, and the ad callbacks push each new or cleared ad into the adapter once it exists.
 */
package com.jalnotia.englishlistening.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.adapter.RecommendAdapter;
import com.jalnotia.englishlistening.common.GoogleMobileAdsConsentManager;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.database.BookMarkDB;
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
 * Implements the adapter's click listener so that a purchase tap inside a row starts the purchase
 * flow for this fragment's content type.
 */
public class TabVideoLessonsFragment extends BaseTabFragment implements RecommendAdapter.OnClickItemListener{

    /**
     * Chooses the database file, the message id, the bookmark table and the purchase pack. It
     * stays 3 when the fragment has no arguments.
     */
    private int contentType = 3;
    ListView listView;
    GridView gridviewCategory;
    ImageView imgPlay;
    /**
     * Set by the getEntries callback and reused by onResume to refresh bookmark state.
     */
    ArrayList<GeneralEntry> lessonList;

    RecommendAdapter adapter;
    private RewardedAd rewardedAd;
    /**
     * Allows at most one re-download per fragment instance when the loaded list comes back empty.
     */
    private boolean retriedDownload;

    /**
     * The int is boxed to an Integer by putSerializable, so onCreate can read it back with getInt.
     */
    public static TabVideoLessonsFragment newInstance(int type){
        TabVideoLessonsFragment fragment = new TabVideoLessonsFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            // Falls back to 3 when the key is missing.
            contentType =args.getInt("EXTRA_TYPE_VIDEO_LESSON_FRAGMENT", 3);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_tab_video_lesson,container,false);
        listView = fragment.findViewById(R.id.listcategory);
        gridviewCategory = fragment.findViewById(R.id.gridview_category);
        imgPlay = fragment.findViewById(R.id.img_play);
        // Billing is connected before the download starts because queryProductDetails returns
        // early if the client is not ready when entries arrive.
        buildAndConnectBillingClient();
        downloadData();
        return fragment;
    }

    private void downloadData() {
        // Requires a storage directory with at least 2 × 1024 × 1024 = 2,097,152 bytes free. When
        // none exists, nothing is loaded and the progress view is never hidden.
        File file = UtilStorage.getStorageDirByMinFreeSpace(getActivity(), "jalnotia.englishlistening", 2L * 1024 * 1024, true);
        if(file==null) return;
        // When offline, both the ad and the download are skipped, and entries load from whatever
        // is already stored.
        if(!UtilFunction.isOnline(getActivity())){
            getEntries();
            return;
        }
        // Unknown content types fall back to the trailer database without loading an ad
        String downUrl = "https://data.example/movie_trailer_v1.db";
        String fileName = "movie_trailer.db";
        // Types 3, 8, 17, 18, 19, 20, 21 and 22 also start a rewarded-ad load, but 14 does not.
        // For example, type 18 loads an ad and fetches story_level1.db.
        switch (contentType) {
            case 3:
                loadRewardedAd();
                downUrl = "https://data.example/recommend_v2.db";
                fileName = "recommend.db";
                break;
            case 14:
                downUrl = "https://data.example/movie_trailer_v1.db";
                fileName = "movie_trailer.db";
                break;
            case 18:
                loadRewardedAd();
                downUrl = "https://data.example/story_level1_v1.db";
                fileName = "story_level1.db";
                break;
            case 19:
                loadRewardedAd();
                downUrl = "https://data.example/story_level2_v0.db";
                fileName = "story_level2.db";
                break;
            case 8:
                loadRewardedAd();
                downUrl = "https://data.example/story_level3_v0.db";
                fileName = "story_level3.db";
                break;
            case 20:
                loadRewardedAd();
                downUrl = "https://data.example/communication_topic_v1.db";
                fileName = "communication.db";
                break;
            case 17:
                downUrl = "https://data.example/shorts_v0.db";
                fileName = "shorts_v0.db";
                loadRewardedAd();
                break;
            case 21:
                downUrl = "https://data.example/reading_v0.db";
                fileName = "reading.db";
                loadRewardedAd();
                break;
            case 22:
                downUrl = "https://data.example/pronunciation_v0.db";
                fileName = "pronunciation.db";
                loadRewardedAd();
                break;
        }
        // A non-null cache file counts as already downloaded, so an existing database is never
        // refreshed here.
        File localFile = UtilStorage.getCacheFile(requireActivity(), "jalnotia.englishlistening" + File.separator + "data", fileName);
        if(localFile!=null){
            getEntries();
            return;
        }
        // Both completion and error continue to getEntries. A failed download still reads local
        // data, and an empty result can trigger the single retry in the callback.
        AndroidNetworking.download(downUrl,file.getAbsolutePath()+ File.separator + "data", fileName)
                .setTag("downloadDatabase")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    // do anything with progress
                })
                .startDownload(new DownloadListener() {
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

    /**
     * Maps the content type to a message id: 20 gives 15, 21 gives 17, 22 gives 18, and every
     * other type gives 9. For example, type 18 sends id 9 with data 18.
     */
    private void getEntries() {
        WebserviceMess mess = new WebserviceMess();

        // Message id selects which lesson set the controller loads
        if (contentType == 20){
            mess.setMessId(15);
        } else {
            if (contentType == 21) {
                mess.setMessId(17);
            } else if (contentType == 22) {
                mess.setMessId(18);
            } else {
                mess.setMessId(9);
            }
        }

        mess.setData(contentType);

        // The result arrives through a Handler bound to the calling thread's looper. Each return
        // of false leaves the message to the Handler's default handling.
        new ServerDataController(getActivity(), new Handler(message -> {
            // Views are revealed and the progress view hidden before the null check, so the
            // spinner goes away even when the controller returns no message object.
            UtilFunction.fadeInView(listView, 400);
            UtilFunction.fadeInView(gridviewCategory, 400);
            fragment.findViewById(R.id.progress_download).setVisibility(View.GONE);
            WebserviceMess mess1 = (WebserviceMess) message.obj;
            if(mess1==null) return false;
            lessonList = (ArrayList<GeneralEntry>) mess1.getData();
            // A detached fragment stops here. An empty result re-runs downloadData once while
            // online; otherwise it shows the empty view instead.
            if(getActivity()==null || !isAdded()) return false;
            if(lessonList==null || lessonList.isEmpty()){
                if(UtilFunction.isOnline(getActivity()) && !retriedDownload){
                    retriedDownload = true;
                    downloadData();
                }else {
                    fragment.findViewById(R.id.ln_empty).setVisibility(View.VISIBLE);
                }
                return false;
            }

            // Bookmark marking depends on the type: 20 gets none, 21 and 22 use lesson bookmarks,
            // and all others use video bookmarks. onResume repeats this switch, so the two must
            // stay in step.
            BookMarkDB db = new BookMarkDB(getActivity());
            switch (contentType) {
                case 20:
                    break;
                case 21:
                case 22:
                    db.setLessonBookMark(lessonList);
                    break;
                default:
                    db.setVideosBookMark(lessonList);
            }
            // The adapter receives whatever rewardedAd holds now, which is null if the ad has not
            // loaded yet. The load callbacks hand it over later.
            adapter = new RecommendAdapter(getActivity(), lessonList, UtilPurchase.isActivePack(requireActivity(), contentType), false);
            adapter.setOnClickItemListener(this);
            adapter.setRewardedAd(rewardedAd);
            listView.setAdapter(adapter);
            gridviewCategory.setAdapter(adapter);

            // The price query runs only after the adapter exists, because its callback writes the
            // price into the adapter.
            queryProductDetails();
            return false;
        }),mess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void queryProductDetails() {
        // Without a ready client the adapter keeps whatever price it shows by default.
        if (!billingManager.isBillingClientReady())
            return;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add( QueryProductDetailsParams.Product.newBuilder()
                .setProductId(UtilPurchase.getSkuPack(contentType))
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingManager.getBillingClient().queryProductDetailsAsync(params, (billingResult, list) -> {
            // Only the first returned product is used, and only on an OK response with a non-empty
            // list.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                ProductDetails productDetails = list.get(0);
                // requireNonNull throws if the product has no one-time purchase offer.
                String productPrice = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                if(!productPrice.isEmpty()) {
                    adapter.setProductPrice(productPrice);
                } else {
                    // An empty formatted price falls back to the price that UtilPurchase derives
                    // for this content type.
                    adapter.setProductPrice(UtilPurchase.getPriceFromString(getActivity(), contentType));
                }

            }
        });
    }

    /**
     * Re-applies bookmarks and rebinds the list on each resume, so changes made on other screens
     * show up. It does nothing until the first load has built both the adapter and the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adapter==null || lessonList==null) return;
        BookMarkDB db = new BookMarkDB(getActivity());
        switch (contentType){
            case 20:
                break;
            case 21:
            case 22:
                db.setLessonBookMark(lessonList);
                break;
            default:
                db.setVideosBookMark(lessonList);
        }
        adapter.setData(lessonList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickPurchase() {
        startPurchaseFlow(contentType);
    }

    private void loadRewardedAd() {
        // Skips loading when the fragment is detached, because requireActivity and getString need
        // an attached host.
        if (!isAdded()) return;
        
        // An owned pack needs no ad, so rewardedAd stays null for buyers.
        if (UtilPurchase.isActivePack(requireActivity(), contentType)) return;
        
        Bundle extras = new Bundle();
        // When the consent manager disallows ad requests, the AdMob "npa" extra asks for
        // non-personalized ads.
        if (!GoogleMobileAdsConsentManager.getInstance(requireActivity()).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        String adUnitId = getString(R.string.admob_id_rewarded);
        RewardedAd.load(requireActivity(), adUnitId, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        Log.d("AdMob", "Rewarded ad loaded");
                        rewardedAd = ad;
                        // The showed callback clears the ad so that the adapter cannot show it
                        // twice. The dismissed callback then loads a replacement. A failure to
                        // show only logs and leaves the current ad in place.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("AdMob", "Ad dismissed");
                                loadRewardedAd(); 
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                Log.d("AdMob", "Ad failed to show");
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                rewardedAd = null;
                                if (adapter != null) {
                                    adapter.setRewardedAd(rewardedAd);
                                }
                                Log.d("AdMob", "Ad showed");
                            }
                        });
                        
                        // The adapter is null when the ad loads before entries arrive. In that
                        // case getEntries passes the ad in when it builds the adapter.
                        if (adapter != null) {
                            adapter.setRewardedAd(rewardedAd);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("AdMob", "Failed to load: " + loadAdError.getMessage());
                        // Clearing the ad on failure keeps the adapter from holding an ad from an
                        // earlier load.
                        rewardedAd = null;
                        if (adapter != null) {
                            adapter.setRewardedAd(rewardedAd);
                        }
                    }
                });
    }
}
