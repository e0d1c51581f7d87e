/*
 * Shows a mixed list of lessons, chemistry lessons, entertainment items and native ads in a
 * RecyclerView, picking an ad layout or a content layout for each row from the entry's type. Each
 * content row uses its position and unlock state to decide whether a tap opens the matching
 * activity or a purchase dialog. That dialog offers a purchase handed to the listener, a link to
 * the ad-removal screen, or a rewarded ad that unlocks the entry and rebinds the list. The billing
 * client is injected after construction and is used only to fill the dialog's price
 * asynchronously. Outside the unlimited version, the row count is capped at maxItems.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.jalnotia.englishlistening.EntertainmentActivity;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.LessonActivity;
import com.jalnotia.englishlistening.LessonChemActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TabLessonRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Adapter view types returned by getItemViewType; they are separate from the entry type codes
     * below and only choose between the ad and content layouts.
     */
    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_AD = 1;

    // Entry types
    private static final int LESSON_AD = 100;
    /**
     * Entry type codes compared with GeneralEntry.getType(); LESSON_AD marks an entry that carries
     * a native ad instead of lesson content.
     */
    private static final int TYPE_LESSON = 6;
    private static final int TYPE_ENTERTAINMENT = 15;
    private static final int TYPE_LESSON_CHEM = 16;

    // Positions up to this index are free unless the entry is explicitly locked
    private static final int NUMBER_FREE_LESSON = 13;

    /**
     * Intent extra keys, which the receiving activities must read under the same names;
     * EXTRA_LESSON holds an int type code in the entertainment path but a GeneralEntry in the
     * lesson path.
     */
    private static final String EXTRA_LESSON = "EXTRA_LESSON";
    private static final String EXTRA_LESSON_ENTRY = "EXTRA_LESSON_ENTRY";
    private static final String EXTRA_ENTRY_LIST = "EXTRA_ENTRY_LIST";
    private static final String EXTRA_POSITION_ENTRY = "EXTRA_POSITION_ENTRY";

    /**
     * Base URLs that are prefixed to an entry id or image topic to build a thumbnail path when the
     * entry has no direct image link.
     */
    private static final String LINK_IMAGE_LESSON = "http://203.0.113.10/app/lessonstoday/image/";
    private static final String LINK_IMAGE_ENTERTAINMENT = "http://203.0.113.10/app/entertainment/image/";

    /**
     * Backing list, held by reference; it is passed whole to the chemistry and entertainment
     * activities, and the type of its first element sets the dialog's layout and text.
     */
    ArrayList<GeneralEntry> entries;
    Activity activity;
    /**
     * When true, every entry is shown; otherwise getItemCount cuts the list at maxItems.
     */
    boolean noLimitedVersion;
    int maxItems;
    /**
     * May be null until setBillingClient is called, in which case the dialog's price query is
     * skipped.
     */
    BillingClient billingClient;
    /**
     * Receives the clicked entry's type code when the dialog's buy button is pressed; the purchase
     * itself runs in the caller.
     */
    TabLessonRecyclerAdapter.OnPurchaseClickListener onPurchaseClickListener;


    public TabLessonRecyclerAdapter(Activity activity, ArrayList<GeneralEntry> entries, boolean noLimitedVersion, int maxItems, OnPurchaseClickListener onPurchaseClickListener) {
        this.activity = activity;
        this.entries = entries;
        this.noLimitedVersion = noLimitedVersion;
        this.maxItems = maxItems;
        this.onPurchaseClickListener = onPurchaseClickListener;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Only dialogs opened after this call get a price lookup, because queryProductDetails reads
     * the field when the dialog is built.
     */
    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries and maxItems 10 give 10 rows in the limited version and 20 in the
        // unlimited one; min keeps the count within the list when maxItems is larger.
        return noLimitedVersion ? entries.size() : Math.min(entries.size(), maxItems);
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than LESSON_AD gets the content layout, including types that
        // ContentViewHolder.bind has no branch for; such rows only get an image.
        if (entries.get(position).getType() == LESSON_AD) {
            return TYPE_AD;
        } else {
            return TYPE_CONTENT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_AD) {
            // Using a layout specific to displaying ads
            View adLayout = inflater.inflate(R.layout.item_recommend_ad_unified, parent, false);
            return new AdViewHolder(adLayout);
        } else {
            // Using the regular layout
            View regularLayout = inflater.inflate(R.layout.item_tab_lesson, parent, false);
            return new ContentViewHolder(regularLayout);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GeneralEntry entry = entries.get(position);

        // Switches on the holder's own view type, which came from getItemViewType for this
        // position, so each cast matches the holder that onCreateViewHolder built.
        switch (holder.getItemViewType()) {
            case TYPE_AD:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                adViewHolder.bind(entry);
                break;
            case TYPE_CONTENT:
                ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
                contentViewHolder.bind(entry, position);
                break;
        }
    }

    class ContentViewHolder extends RecyclerView.ViewHolder {

        LinearLayout itemRecommend, lnButton, lnItem;
        ImageView imgRecommend, imgTranslate, imgFavorite, imgLockItem, imgVideo;
        TextView tvTitle, tvTime, tvUnlockAll;

        ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            itemRecommend = itemView.findViewById(R.id.item_recommend);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
            imgRecommend = itemView.findViewById(R.id.img_recommend);
            imgTranslate = itemView.findViewById(R.id.img_translate);
            imgFavorite = itemView.findViewById(R.id.img_favorite_video);
            imgVideo = itemView.findViewById(R.id.img_video);
            lnButton = itemView.findViewById(R.id.ln_button);
            lnItem = itemView.findViewById(R.id.ln_item);
            tvUnlockAll = itemView.findViewById(R.id.tv_unlock);
            imgLockItem = itemView.findViewById(R.id.img_lock_item);
        }

        /**
         * index is the adapter position at bind time and is captured by the click listeners, and
         * it is compared with NUMBER_FREE_LESSON to decide whether a row is free. Listeners are
         * set again on each bind because holders are recycled between entries.
         */
        void bind(GeneralEntry entry, int index) {

            // An entertainment entry always hides its title. An active one opens
            // EntertainmentActivity with the whole list; otherwise ReplaceFragmentGeneralActivity
            // receives the entertainment type code and the position.
            if (entry.getType() == TYPE_ENTERTAINMENT) {
                tvTitle.setVisibility(View.GONE);
                if (entry.isActive(activity)) {
                    lnItem.setOnClickListener(view -> {
                        startEntA(index);
                    });
                } else {
                    lnItem.setOnClickListener(view1 -> {
                        Intent intent = new Intent(activity, ReplaceFragmentGeneralActivity.class);
                        intent.putExtra(EXTRA_LESSON, TYPE_ENTERTAINMENT);
                        intent.putExtra(EXTRA_POSITION_ENTRY, index);
                        activity.startActivity(intent);
                    });
                }
            } else if (entry.getType() == TYPE_LESSON) {
                // INVISIBLE rather than GONE keeps the title's space, so rows with and without
                // titles line up.
                if (TextUtils.isEmpty(entry.getTitle())) {
                    tvTitle.setVisibility(View.INVISIBLE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(entry.getTitle());
                }
                // The video button row appears only when the entry has a video id, and tapping it
                // opens VideoRecommendActivity with the entry itself.
                if (TextUtils.isEmpty(entry.getVideoId())) {
                    lnButton.setVisibility(View.GONE);
                } else {
                    lnButton.setVisibility(View.VISIBLE);
                    imgVideo.setOnClickListener(view -> {
                        Intent intent = new Intent(activity, VideoRecommendActivity.class);
                        intent.putExtra(EXTRA_LESSON_ENTRY, entry);
                        activity.startActivity(intent);
                    });
                }

                // An entry is unlocked if it was bought (isActive) or unlocked through a rewarded
                // ad. Otherwise it shows a lock only past the free range or when it is flagged
                // locked. Example: unbought, unflagged entries at index 13 show no lock, and those
                // at index 14 do.
                if (entry.isActive(activity) || entry.isActiveByAds(activity)) {
                    imgLockItem.setVisibility(View.GONE);
                    tvUnlockAll.setVisibility(View.GONE);
                } else {
                    if (index > NUMBER_FREE_LESSON || entry.isVisibleLock()) {
                        imgLockItem.setVisibility(View.VISIBLE);
                        tvUnlockAll.setVisibility(View.VISIBLE);

                        imgLockItem.setOnClickListener(view -> {
                            showBuyPackageDialog(entry);
                        });
                        tvUnlockAll.setOnClickListener(view -> {
                            showBuyPackageDialog(entry);
                        });
                    } else {
                        imgLockItem.setVisibility(View.GONE);
                        tvUnlockAll.setVisibility(View.GONE);
                    }
                }

                // The tap rule follows the lock display, so a row that shows a lock opens the
                // purchase dialog instead of LessonActivity.
                lnItem.setOnClickListener(view1 -> {
                    if ((index <= NUMBER_FREE_LESSON && !entry.isVisibleLock()) || entry.isActive(activity) || entry.isActiveByAds(activity)) {
                        Intent intent = new Intent(activity, LessonActivity.class);
                        intent.putExtra(EXTRA_LESSON, entry);
                        activity.startActivity(intent);
                    } else {
                        showBuyPackageDialog(entry);
                    }
                });
            } else if (entry.getType() == TYPE_LESSON_CHEM) {
                // Chemistry lessons use the same free-range and unlock rules as plain lessons, but
                // open LessonChemActivity with the full list and the tapped position.
                tvTitle.setVisibility(View.GONE);
                if (entry.isActive(activity) || entry.isActiveByAds(activity)) {
                    imgLockItem.setVisibility(View.GONE);
                    tvUnlockAll.setVisibility(View.GONE);
                } else {
                    if (index > NUMBER_FREE_LESSON || entry.isVisibleLock()) {
                        imgLockItem.setVisibility(View.VISIBLE);
                        tvUnlockAll.setVisibility(View.VISIBLE);

                        imgLockItem.setOnClickListener(view -> {
                            showBuyPackageDialog(entry);
                        });
                        tvUnlockAll.setOnClickListener(view -> {
                            showBuyPackageDialog(entry);
                        });
                    } else {
                        imgLockItem.setVisibility(View.GONE);
                        tvUnlockAll.setVisibility(View.GONE);
                    }
                }

                lnItem.setOnClickListener(view1 -> {
                    if ((index <= NUMBER_FREE_LESSON && !entry.isVisibleLock()) || entry.isActive(activity) || entry.isActiveByAds(activity)) {
                        Intent intent = new Intent(activity, LessonChemActivity.class);
                        intent.putExtra(EXTRA_ENTRY_LIST, entries);
                        intent.putExtra(EXTRA_POSITION_ENTRY, index);
                        activity.startActivity(intent);
                    } else {
                        showBuyPackageDialog(entry);
                    }
                });
            }

            // Chemistry lessons and other types get an empty base, so their fallback image path is
            // just the id or topic plus the suffix.
            String linkImageBase = "";
            if (entry.getType() == TYPE_LESSON) {
                linkImageBase = LINK_IMAGE_LESSON;
            } else if (entry.getType() == TYPE_ENTERTAINMENT) {
                linkImageBase = LINK_IMAGE_ENTERTAINMENT;
            } else {
                linkImageBase = "";
            }
            // Image priority: a direct link first, then the base plus id plus "_1.png" when there
            // is no topic, then the base plus topic plus "_0.png". For example, a lesson with id
            // 42 and no link or topic loads the lesson base followed by 42_1.png. getLinkImage()
            // is dereferenced directly, so it must not be null.
            if (!entry.getLinkImage().isEmpty()) {
                Glide.with(imgRecommend)
                        .load(entry.getLinkImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(imgRecommend);
            } else if (TextUtils.isEmpty(entry.getImageTopic())) {
                Glide.with(imgRecommend)
                        .load(linkImageBase + entry.getId() + "_1.png")
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(imgRecommend);
            } else {
                Glide.with(imgRecommend)
                        .load(linkImageBase + entry.getImageTopic() + "_0.png")
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(imgRecommend);
            }
        }
    }


    /**
     * The asset views are registered with the NativeAdView once, when the holder is created, so
     * each bind only has to fill in content.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        private final NativeAdView adView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);

            // Set the media view.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }

        /**
         * An entry of type LESSON_AD must carry a NativeAd, because populateNativeAdView
         * dereferences it without a check.
         */
        void bind(GeneralEntry entry) {
            NativeAd nativeAd = entry.getUnifiedNativeAd();
            populateNativeAdView(nativeAd, adView);
        }
    }

    /**
     * The headline, body and call to action are always written. Each optional asset is hidden when
     * the ad lacks it and shown again otherwise, because recycled views keep their previous
     * visibility. The star rating uses INVISIBLE so its space is kept, while the other optional
     * assets collapse with GONE.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() != null) {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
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

        // Called after all asset views are filled, so the ad is registered with views that already
        // show its content.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Builds a new dialog on each call. The layout and title text follow the type of the first
     * entry in the list, not the clicked entry; the second setContentView replaces the reward
     * layout with the entertainment one.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);

        if (entries.get(0).getType() == TYPE_ENTERTAINMENT) {
            dialog.setContentView(R.layout.dialog_buy_package_entertainment);
        }

        // A transparent window background lets the layout's own background shape show, and the
        // width comes from UtilFunction.getScreenWidth with a factor of 0.9.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        // The views are looked up in whichever layout was set. The buttons, price field and, for
        // lesson lists, the title and description are used without null checks, so that layout
        // must contain those ids.
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);
        TextView btnBuy = dialog.findViewById(R.id.btn_buy);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnPro = dialog.findViewById(R.id.btn_pro);
        TextView btnWatchAds = dialog.findViewById(R.id.btn_watch_ads);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);
        // The price arrives asynchronously and may land after the dialog is shown; until then
        // tvPrice keeps the layout's text.
        queryProductDetails(entry, tvPrice);

        // Only lesson and chemistry lists override the title and description; entertainment lists
        // keep the text from their own layout.
        if (this.entries.get(0).getType() == TYPE_LESSON) {
            tvTitle.setText(activity.getString(R.string.unlock_lesson));
            tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_lesson));
        }else if (this.entries.get(0).getType() == TYPE_LESSON_CHEM) {
            tvTitle.setText(activity.getString(R.string.unlock_lesson_chem));
            tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_lesson_chem));
        }

        // Buying is delegated to the listener with the clicked entry's type code, and the dialog
        // closes at once.
        btnBuy.setOnClickListener(view1 -> {
            onPurchaseClickListener.onPurchaseClicked(entry.getType());
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
        btnPro.setOnClickListener(view1 -> {
            Intent intent = new Intent(activity, RemoveAdsActivity.class);
            activity.startActivity(intent);
            dialog.dismiss();
        });

        // A rewarded ad is offered only when the host is HomeActivity; with any other host the
        // button just closes the dialog. When the reward is earned, the entry is marked active and
        // the whole list is rebound, so the lock icons and tap rules update.
        btnWatchAds.setOnClickListener(view1 -> {

            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).showRewardedAd(() -> {
                    ReferenceControl.setActiveLesson(activity, entry, true);
                    notifyDataSetChanged();
                });
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Looks up the in-app product whose id UtilPurchase.getSkuPack maps from the entry type, and
     * writes its formatted price into tvPrice. Nothing happens when the billing client is unset,
     * when the response is not OK, or when no product comes back.
     */
    private void queryProductDetails(GeneralEntry entry, TextView tvPrice) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(UtilPurchase.getSkuPack(entry.getType())).setProductType(BillingClient.ProductType.INAPP).build();
        products.add(product);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();
        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                // check billingResult
                // process returned productDetailsList
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!productDetailsList.isEmpty()) {
                        // requireNonNull throws if the first product has no one-time offer. An
                        // empty formatted price falls back to UtilPurchase.getPriceFromString for
                        // the same type.
                        String price = Objects.requireNonNull(productDetailsList.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
                        if (!price.isEmpty()) {
                            tvPrice.setText(price);
                        } else {
                            tvPrice.setText(UtilPurchase.getPriceFromString(activity, entry.getType()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the whole entry list together with the tapped position, so EntertainmentActivity can
     * start at that item and reach the others.
     */
    private void startEntA(int position) {
        Intent intent = new Intent(activity, EntertainmentActivity.class);
        intent.putExtra(EXTRA_ENTRY_LIST, entries);
        intent.putExtra(EXTRA_POSITION_ENTRY, position);
        activity.startActivity(intent);
    }

    /**
     * Implemented by the host to start the purchase flow for a given entry type code.
     */
    public interface OnPurchaseClickListener{
        void onPurchaseClicked(int type);
    }
}
