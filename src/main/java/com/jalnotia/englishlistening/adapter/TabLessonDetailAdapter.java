/*
 * Feeds a list or grid with three kinds of rows: a buy-or-continue row, native ad rows, and lesson
 * or entertainment rows. getView picks the row kind for each position and hands normal rows to
 * initContent, which inflates a fresh layout, sets lock state and click handlers, then loads the
 * picture with Glide. Clicking a locked row opens showBuyPackageDialog; its watch-ads button calls
 * showRewardedAd, which uses the ad given to setRewardedAd. When the reward is earned, the entry
 * is marked active through ReferenceControl and notifyDataSetChanged rebinds the rows unlocked.
 * setProductPrice and setRewardedAd should be called before the dialog can open.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotia.englishlistening.EntertainmentActivity;
import com.jalnotia.englishlistening.LessonActivity;
import com.jalnotia.englishlistening.LessonChemActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.Objects;

public class TabLessonDetailAdapter extends BaseAdapter {
    /**
     * Wraps the inflated native ad layout and registers each asset view with the NativeAdView, so
     * populateNativeAdView can later read those same views back through the NativeAdView getters.
     */
    public static class ViewHolderAdmod {
        private final NativeAdView adView;

        private ViewHolderAdmod(View view) {
            adView = view.findViewById(R.id.ad_view);
            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }

        public NativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Needs to be an Activity and not a plain Context, because it both starts activities and is
     * passed to RewardedAd.show.
     */
    Activity mContext;

    ArrayList<GeneralEntry> entries;

    /**
     * Caps the visible rows, but only while noLimitedVersion is false; getCount and the
     * buy-and-more row both depend on it.
     */
    int maxItems;
    boolean noLimitedVersion;
    OnClickItemListener onClickItemListener;
    /**
     * Stays null until setProductPrice is called, and is copied into the dialog's price text each
     * time the dialog opens.
     */
    String productPrice;
    /**
     * Stays null until setRewardedAd is called; while it is null, the watch-ads button only shows
     * a toast.
     */
    private RewardedAd rewardedAd;

    public TabLessonDetailAdapter(Activity context, ArrayList<GeneralEntry> _entries,
                                  boolean noLimit, int maxShowItems, OnClickItemListener onClickItemListener2) {
        mContext = context;
        entries = _entries;
        noLimitedVersion = noLimit;
        maxItems = maxShowItems;
        onClickItemListener = onClickItemListener2;
    }

    @Override
    public int getCount() {
        // For example, with 30 entries and maxItems 10, the limited version reports 10 rows and
        // the unlimited version reports 30.
        return noLimitedVersion ? entries.size() : Math.min(entries.size(), maxItems);
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GeneralEntry entry = entries.get(position);

        // Case: buy and more items
        if (!noLimitedVersion && position == maxItems - 1 && entry.getType() == 15) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View buyAndMore2 = inflater.inflate(R.layout.item_buy_and_more, null);
            TextView btnBuy = buyAndMore2.findViewById(R.id.btn_buy);
            TextView btnMore = buyAndMore2.findViewById(R.id.btn_more);
            if (parent instanceof GridView) {
                GridView gv = (GridView) parent;
                // Integer division then multiplication rounds the grid width down to an even
                // number, for example 721 to 720, so the row spans the full grid width.
                buyAndMore2.setLayoutParams(new AbsListView.LayoutParams(gv.getWidth() / 2 * 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            btnBuy.setText(mContext.getString(R.string.unlock_image));
            // Counts the hidden entries plus the slot this row replaces: with 30 entries and
            // maxItems 10 the label shows 21.
            btnMore.setText(mContext.getString(R.string.continue_watching) + " (" + (entries.size() - maxItems + 1) + ")");
            btnMore.setOnClickListener(v -> startEntA(position));
            btnBuy.setOnClickListener(v -> showBuyPackageDialog(entry));
            return buyAndMore2;
        }

        // Case: Unified native ad
        if (entry.getType() == 100) {
            LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View adViewAdmod = inflater2.inflate(R.layout.item_recommend_ad_unified, null);
            ViewHolderAdmod holderAdmod = new ViewHolderAdmod(adViewAdmod);
            populateNativeAdView(entry.getUnifiedNativeAd(), holderAdmod.getAdView());
            return adViewAdmod;
        }

        // Case: Normal items
        return initContent(entry, position);
    }

    /**
     * Inflates a new layout on every call and ignores getView's convertView. The layout is chosen
     * by type: type 15 uses the entertainment item and every other type uses the lesson item.
     */
    private View initContent(GeneralEntry entry, final int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView;

        if (entry.getType() == 15) {
            convertView = inflater.inflate(R.layout.item_entertainment, null);
        } else {
            convertView = inflater.inflate(R.layout.item_tab_lesson, null);
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemRecommend = convertView.findViewById(R.id.item_recommend);
        viewHolder.tvTitle = convertView.findViewById(R.id.tv_title);
        viewHolder.tvTime = convertView.findViewById(R.id.tv_time);
        viewHolder.imgRecommend = convertView.findViewById(R.id.img_recommend);
        viewHolder.imgTranslate = convertView.findViewById(R.id.img_translate);
        viewHolder.imgFavorite = convertView.findViewById(R.id.img_favorite_video);
        viewHolder.imgVideo = convertView.findViewById(R.id.img_video);
        viewHolder.lnButton = convertView.findViewById(R.id.ln_button);
        viewHolder.lnItem = convertView.findViewById(R.id.ln_item);
        viewHolder.tvUnlockAll = convertView.findViewById(R.id.tv_unlock);
        viewHolder.imgLockItem = convertView.findViewById(R.id.img_lock_item);
        convertView.setTag(viewHolder);

        // For type 15 the whole row opens the entertainment screen; no lock or title handling
        // applies here.
        if (entry.getType() == 15) {
            viewHolder.lnItem.setOnClickListener(v -> startEntA(position));
        } else if (entry.getType() == 6) {
            if (TextUtils.isEmpty(entry.getTitle())) {
                viewHolder.tvTitle.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvTitle.setVisibility(View.VISIBLE);
                viewHolder.tvTitle.setText(entry.getTitle());
            }
            if (TextUtils.isEmpty(entry.getVideoId())) {
                viewHolder.lnButton.setVisibility(View.GONE);
            } else {
                viewHolder.lnButton.setVisibility(View.VISIBLE);
                viewHolder.imgVideo.setOnClickListener(v -> {
                    Intent mIntent = new Intent(mContext, VideoRecommendActivity.class);
                    mIntent.putExtra("EXTRA_LESSON_ENTRY", entry);
                    mContext.startActivity(mIntent);
                });
            }

            // An entry counts as unlocked if it is active either by purchase or by ads. Positions
            // 0 to 13 are always free, so the lock and unlock label appear only from position 14
            // onward.
            if (entry.isActive(mContext) || entry.isActiveByAds(mContext)) {
                viewHolder.imgLockItem.setVisibility(View.GONE);
                viewHolder.tvUnlockAll.setVisibility(View.GONE);
            } else {
                if (position > 13) {
                    viewHolder.imgLockItem.setVisibility(View.VISIBLE);
                    viewHolder.tvUnlockAll.setVisibility(View.VISIBLE);
                    viewHolder.imgLockItem.setOnClickListener(v -> showBuyPackageDialog(entry));
                    viewHolder.tvUnlockAll.setOnClickListener(v -> showBuyPackageDialog(entry));
                }
            }

            // Checks the lock again when the row is clicked, not only when it is bound, so a row
            // unlocked after binding opens the lesson instead of the dialog.
            viewHolder.lnItem.setOnClickListener(v -> {
                if (position > 13 && !(entry.isActive(mContext) || entry.isActiveByAds(mContext))) {
                    showBuyPackageDialog(entry);
                    return;
                }

                Intent mIntent = new Intent(mContext, LessonActivity.class);
                mIntent.putExtra("EXTRA_LESSON", entry);
                mContext.startActivity(mIntent);
            });
        } else if (entry.getType() == 16) {
            viewHolder.tvTitle.setVisibility(View.GONE);
            if (entry.isActive(mContext) || entry.isActiveByAds(mContext)) {
                viewHolder.imgLockItem.setVisibility(View.GONE);
                viewHolder.tvUnlockAll.setVisibility(View.GONE);
            } else {
                if (position > 13) {
                    viewHolder.imgLockItem.setVisibility(View.VISIBLE);
                    viewHolder.tvUnlockAll.setVisibility(View.VISIBLE);
                    viewHolder.imgLockItem.setOnClickListener(v -> showBuyPackageDialog(entry));
                    viewHolder.tvUnlockAll.setOnClickListener(v -> showBuyPackageDialog(entry));
                }
            }

            viewHolder.lnItem.setOnClickListener(v -> {
                if (position > 13 && !(entry.isActive(mContext) || entry.isActiveByAds(mContext))) {
                    showBuyPackageDialog(entry);
                    return;
                }
                Intent mIntent = new Intent(mContext, LessonChemActivity.class);
                mIntent.putExtra("EXTRA_ENTRY_LIST", entries);
                mIntent.putExtra("EXTRA_POSITION_ENTRY", position);
                mContext.startActivity(mIntent);
            });
        }

        // The base URL depends on the type; any other type keeps an empty base, so only a full
        // image link would give a usable address.
        String urlImage = "";
        if (entry.getType() == 6) {
            urlImage = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/image/";
        } else if (entry.getType() == 15) {
            urlImage = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/entertainment/image/";
        }

        // A full image link takes priority. Otherwise the name is built from the image topic with
        // a _0 suffix, or from the id with a _1 suffix; for example, id 42 gives 42_1.png appended
        // to the base.
        if (!entry.getLinkImage().isEmpty()) {
            getImage(viewHolder, entry.getLinkImage());
        } else {
            if (TextUtils.isEmpty(entry.getImageTopic())) {
                String imgName = entry.getId() + "_1.png";
                getImage(viewHolder, urlImage, imgName);
            } else {
                String imgName = entry.getImageTopic() + "_0.png";
                getImage(viewHolder, urlImage, imgName);
            }
        }

        return convertView;
    }

    /**
     * Passes the whole entries list and not just the capped part, so the entertainment screen can
     * move past maxItems.
     */
    private void startEntA(int position) {
        Intent mIntent = new Intent(mContext, EntertainmentActivity.class);
        mIntent.putExtra("EXTRA_ENTRY_LIST", entries);
        mIntent.putExtra("EXTRA_POSITION_ENTRY", position);
        mContext.startActivity(mIntent);
    }

    /**
     * Concatenates the base and file name; the placeholder shows while loading and stays if the
     * load fails.
     */
    private void getImage(ViewHolder viewHolder, String urlImage, String nameRecommend) {
        Glide.with(viewHolder.imgRecommend).load(urlImage + nameRecommend)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(viewHolder.imgRecommend);
    }

    private void getImage(ViewHolder viewHolder, String urlImage) {
        Glide.with(viewHolder.imgRecommend).load(urlImage)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(viewHolder.imgRecommend);
    }

    /**
     * Headline, body and call-to-action are always filled. Optional assets are hidden when the ad
     * lacks them; the icon is only set when present. requireNonNull throws if a view was not
     * registered in ViewHolderAdmod.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());
        if (nativeAd.getIcon() != null) {
            ((ImageView) Objects.requireNonNull(adView.getIconView()))
                    .setImageDrawable(nativeAd.getIcon().getDrawable());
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
            // A missing rating uses INVISIBLE rather than GONE, so the row keeps its height,
            // unlike the store, price and advertiser views.
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is filled, so the NativeAdView is bound with its
        // finished content.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged for the rows to
     * refresh.
     */
    public void setData(ArrayList<GeneralEntry> entries2) {
        entries = entries2;
    }

    public void setProductPrice(String productPrice2) {
        productPrice = productPrice2;
    }

    /**
     * Builds the unlock dialog. The layout and texts are chosen by the type of the first entry,
     * not the clicked one, so the list must not be empty. For type 15 the second setContentView
     * replaces the reward layout.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);

        if (entries.get(0).getType() == 15) {
            dialog.setContentView(R.layout.dialog_buy_package_entertainment);
        }

        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The window width comes from a screen-based helper and the height wraps the content.
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(mContext, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDes = dialog.findViewById(R.id.tv_description);
        TextView btnBuy = dialog.findViewById(R.id.btn_buy);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnPro = dialog.findViewById(R.id.btn_pro);
        TextView btnWatchAdsNow = dialog.findViewById(R.id.btn_watch_ads);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);
        tvPrice.setText(productPrice);

        // Type 15 gets no title or description text here, so the entertainment layout's own texts
        // stay.
        if (entries.get(0).getType() == 6) {
            tvTitle.setText(mContext.getString(R.string.unlock_lesson));
            tvDes.setText(mContext.getString(R.string.unlock_and_remove_ads_in_lesson));
        } else if (entries.get(0).getType() == 16) {
            tvTitle.setText(mContext.getString(R.string.unlock_lesson_chem));
            tvDes.setText(mContext.getString(R.string.unlock_and_remove_ads_in_lesson_chem));
        }

        // The purchase itself is left to the host through the listener; the adapter only closes
        // the dialog.
        btnBuy.setOnClickListener(v -> {
            onClickItemListener.onPurchaseClicked();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Opens the remove-ads screen, which does not depend on the clicked entry.
        btnPro.setOnClickListener(v -> {
            Intent mIntent = new Intent(mContext, RemoveAdsActivity.class);
            mContext.startActivity(mIntent);
            dialog.dismiss();
        });

        // The dialog closes right after the ad is requested, and the result is handled in
        // showRewardedAd's callback.
        btnWatchAdsNow.setOnClickListener(v -> {
            showRewardedAd(entry);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * On reward, the entry is stored as active and notifyDataSetChanged rebinds every row, so the
     * lock disappears and click handlers pass the lock check.
     */
    private void showRewardedAd(final GeneralEntry entry) {
        if (rewardedAd != null) {
            Activity activityContext = mContext;
            rewardedAd.show(activityContext, rewardItem -> {
                // Handle the reward.
                rewardItem.getAmount();
                rewardItem.getType();
                ReferenceControl.setActiveLesson(mContext, entry, true);
                notifyDataSetChanged();
            });
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.ad_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Supplies the loaded rewarded ad used by showRewardedAd; until this is called, that method
     * shows the not-ready toast.
     */
    public void setRewardedAd(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    /**
     * Implemented by the host screen to start the in-app purchase when the dialog's buy button is
     * pressed.
     */
    public interface OnClickItemListener {
        void onPurchaseClicked();
    }

    /**
     * Holds the views found in the item layout just inflated; it is stored as the row's tag.
     */
    static class ViewHolder {
        ImageView imgFavorite;
        ImageView imgLockItem;
        ImageView imgRecommend;
        ImageView imgTranslate;
        ImageView imgVideo;
        LinearLayout itemRecommend;
        LinearLayout lnButton;
        LinearLayout lnItem;
        TextView tvTime;
        TextView tvTitle;
        TextView tvUnlockAll;

    }
}
