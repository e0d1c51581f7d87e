/*
 * Binds a list of GeneralEntry items to list rows, with native ad rows for entries of type 100 and
 * lesson rows for every other type, and supports text search through a Filter. Each lesson row
 * shows a thumbnail, a background chosen by type or position, and favourite and download state.
 * Rows past the first fourteen of types 1, 11, 12 and 13 also get a lock when nothing unlocks
 * them, and the lock opens a purchase dialog. From that dialog the user can start a purchase
 * through OnClickPurchaseConversationListener, open RemoveAdsActivity, or watch the RewardedAd
 * given by setRewardedAd, which unlocks the entry and redraws the list. entries is the list on
 * screen and lstfilter is the list searched; both start as the same list given to the constructor
 * or setData.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Callers are expected to call setProductPrice, setOnClickPurchaseConversationListener and
 * setRewardedAd after construction. The dialog's Buy button calls the listener directly, so the
 * listener must be set before a locked row can be tapped.
 */
public class LessonAdapter extends BaseAdapter implements Filterable {

    Context mContext;
    /**
     * The list that getCount, getItem, getView and the click handlers read. A search replaces it
     * with the matching entries, so row positions always refer to this list and not to lstfilter.
     */
    ArrayList<GeneralEntry> entries;
    /**
     * When true, lesson rows never show a lock, whatever the purchase or ad state.
     */
    boolean isFavorite;
    /**
     * When true, a row click passes every entry to LessonsAllActivity. When false, it passes only
     * the first 14 entries plus later ones unlocked by ads.
     */
    boolean isActiveVersion;
    LesssonFilter lessonfilter = new LesssonFilter();
    /**
     * Search source. Only the constructor and setData assign it, so a second search scans the full
     * list rather than narrowing the previous result.
     */
    private ArrayList<GeneralEntry> lstfilter;
    /**
     * Null until setRewardedAd is called; while it is null, the watch-ads button only shows a
     * not-ready toast.
     */
    private RewardedAd rewardedAd;
    public Resources res;
    OnClickPurchaseConversationListener onClickPurchaseConversationListener;
    /**
     * Copied as-is into the purchase dialog's price label; it is null until setProductPrice runs.
     */
    String productPrice;

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public void setOnClickPurchaseConversationListener(OnClickPurchaseConversationListener onClickPurchaseConversationListener) {
        this.onClickPurchaseConversationListener = onClickPurchaseConversationListener;
    }

    /**
     * entries and lstfilter hold the same list object, so changes the caller makes to mBanners
     * show in both until a search replaces entries.
     */
    public LessonAdapter(Context mContext, ArrayList<GeneralEntry> mBanners, boolean isActiveVersion, boolean isFavorite) {
        this.mContext = mContext;
        this.entries = mBanners;
        this.lstfilter = mBanners;
        this.isActiveVersion = isActiveVersion;
        this.isFavorite = isFavorite;
    }

    /**
     * After a search this returns the filtered result, not the full list.
     */
    public ArrayList<GeneralEntry> getData() {
        return this.entries;
    }

    public void setData(ArrayList<GeneralEntry> mData) {
        // Both the shown list and lstfilter change here, so a later search reads from mData.
        // Callers also need to call notifyDataSetChanged themselves.
        this.entries = mData;
        this.lstfilter = mData;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).getId();
    }

    /**
     * An entry of type 100 carries a loaded NativeAd. It gets a freshly inflated ad layout bound
     * to that ad, and convertView is ignored, so ad rows are never reused. Every other type goes
     * to initContent.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GeneralEntry entryAdmod = entries.get(position);
        if (entryAdmod.getType() == 100){
            View adView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_ad_unified, null);
            ViewHolderAdmod holderAdmob = new ViewHolderAdmod(adView);
            populateNativeAdView(entryAdmod.getUnifiedNativeAd(), holderAdmob.getAdView());
            return adView;
        } else {
            return initContent(convertView, entryAdmod, position);
        }
    }

    /**
     * Inflates a new lesson row on every call instead of reusing convertView, then fills it and
     * binds its listeners. position indexes entries, which may be the filtered list.
     */
    private View initContent(View convertView, GeneralEntry entry, int position){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.item_lesson_basic, null);

        final ViewHolder holder = new ViewHolder();

        holder.lnCategory = convertView.findViewById(R.id.item_general);

        holder.tvTitle = convertView.findViewById(R.id.title);
        holder.tvTranslate = convertView.findViewById(R.id.tv_translate);
        holder.imgLesson = convertView.findViewById(R.id.img_lesson);
        holder.tvDatePosted = convertView.findViewById(R.id.tv_date_posted);
        holder.imgFav = convertView.findViewById(R.id.img_fav);
        holder.imgDownloaded = convertView.findViewById(R.id.img_downloaded);
        holder.imgTranslate = convertView.findViewById(R.id.img_translate);
        holder.imgTheme = convertView.findViewById(R.id.imgtheme);
        holder.imgLockItem = convertView.findViewById(R.id.img_lock_item);
        holder.tvUnlockAll = convertView.findViewById(R.id.tv_unlock);

        convertView.setTag(holder);
        setBackgroundCategory(position, holder.imgTheme);

        // Types 7, 21 and 22 hide the lesson image because setBackgroundCategory loads a remote
        // thumbnail for them into the theme image instead.
        if (entry.getType() == 7 || entry.getType() == 21 || entry.getType() == 22) {
           holder.imgLesson.setVisibility(View.GONE);
        } else {
            holder.imgLesson.setVisibility(View.VISIBLE);
            Glide.with(holder.imgLesson).load(entry.getImageUrl()).into(holder.imgLesson);
        }
        holder.tvTitle.setText(entry.getTitle());
        holder.tvTranslate.setText(entry.getTranscript());

        updateRemindUI(holder.imgFav, position);

        if (entries.get(position).isDownloaded()) {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_on);
        } else {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_off);
        }

        // The listener captures position, so a tap toggles whichever entry is at that index in
        // entries when the tap happens.
        holder.imgFav.setOnClickListener(view -> {
            addFavorite(holder.imgFav, position);
        });

        // A lock is only considered when there is no pro purchase, the entry is not unlocked by a
        // rewarded ad, and the adapter is not showing favourites. Among the remaining types, only
        // 1, 11, 12 and 13 are passed on to handleConversationLock.
        if (!UtilPurchase.isProActive(mContext) && !entry.isActiveByAds(mContext) && !isFavorite) {
            switch (entry.getType()) {
                case 1:
                case 11:
                case 12:
                case 13:
                    handleConversationLock(holder, position, entry.getType());
                    break;
            }
        } else {
            holder.imgLockItem.setVisibility(View.GONE);
            holder.tvUnlockAll.setVisibility(View.GONE);
        }

        // Set onclick for category
        holder.lnCategory.setOnClickListener(view -> {
            ArrayList<GeneralEntry> origininalEntries = new ArrayList<>();
            if (isActiveVersion) {
                origininalEntries.addAll(entries);
            } else {
                // The first 14 lessons are free; later ones only if unlocked by ads
                origininalEntries.addAll(entries.subList(0, Math.min(entries.size(), 14)));
                for (int j = 14; j < entries.size(); j++) {
                    if (entries.get(j).isActiveByAds(mContext)) {
                        origininalEntries.add(entries.get(j));
                    }
                }

                // If the clicked entry lies beyond the allowed list but was unlocked by ads, it
                // opens alone. Example: 20 entries with only entry 17 unlocked give an allowed
                // list of 15 items; since 17 > 14, entry 17 is sent by itself as
                // EXTRA_LESSON_ENTRY.
                if (position > origininalEntries.size() - 1 && entry.isActiveByAds(mContext)) {
                    Intent intent = new Intent(mContext, LessonsAllActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                    mContext.startActivity(intent);
                    return;
                }
            }

            // Drops ad slots and counts the clicked entry's index in what remains, matching it by
            // both id and type.
            ArrayList<GeneralEntry> filterEntries = new ArrayList<>();
            boolean itemClickNew = false;
            int positionNew = -1;

            for (GeneralEntry entry1 : origininalEntries) {
                if (entry1.getType() == 100) {
                    continue;
                }

                filterEntries.add(entry1);
                // positionNew starts at -1 and stops growing after the match. Example: with kept
                // entries A, ad, B, C and B clicked, A gives 0, the ad is skipped, B gives 1 and
                // sets the flag, and C adds nothing, so 1 is sent. If nothing matches, it ends at
                // the last index.
                if (!itemClickNew) {
                    positionNew += 1;
                }

                if (entries.get(position).getId() == entry1.getId() && entries.get(position).getType() == entry1.getType()) {
                    itemClickNew = true;
                }
            }


            Intent intent = new Intent(mContext, LessonsAllActivity.class);
            // ArrayList goes through putExtra as a Serializable, so every GeneralEntry in it must
            // serialize.
            intent.putExtra("EXTRA_ENTRY_LIST", filterEntries);
            intent.putExtra("EXTRA_POSITION_ENTRY", positionNew);
            mContext.startActivity(intent);
        });

        holder.imgTranslate.setOnClickListener(view -> {
            // Casts mContext to Activity, so the adapter must be built with an Activity context
            // for this button and for rewarded ads.
            Util.translate((Activity) mContext, entry.getType(), entry.getTitle(), "en");
        });

        return convertView;
    }

    /**
     * A bought pack for packType hides the lock. Otherwise only rows after index 13, past the 14
     * free lessons, show the lock, and rows at or below 13 keep the layout's default visibility.
     * Both the lock and the unlock text open the purchase dialog for the entry at that position.
     */
    private void handleConversationLock(ViewHolder holder, int position, int packType) {
        if (UtilPurchase.isActivePack(mContext, packType)) {
            holder.imgLockItem.setVisibility(View.GONE);
            holder.tvUnlockAll.setVisibility(View.GONE);
        } else {
            if (position > 13) {
                holder.imgLockItem.setVisibility(View.VISIBLE);
                holder.tvUnlockAll.setVisibility(View.VISIBLE);
                holder.imgLockItem.setOnClickListener(view -> {
                    showBuyPackageDialog(entries.get(position));
                });
                holder.tvUnlockAll.setOnClickListener(view -> {
                    showBuyPackageDialog(entries.get(position));
                });
            }
        }
    }

    /**
     * Flips the entry's favourite flag, then removes it from or adds it to BookMarkDB and shows a
     * toast. The entry object is changed in place, and a search keeps the same objects, so the new
     * flag survives later searches.
     */
    private void addFavorite(ImageView imgFav, int position) {
        BookMarkDB db = new BookMarkDB(mContext);

        if (entries.get(position).isFavorite()) {
            entries.get(position).setFavorite(false);
            db.removeFavoriteLesson(entries.get(position));
            Toast.makeText(mContext, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(position).setFavorite(true);
            db.addLessonBookmark(entries.get(position));

            Toast.makeText(mContext, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }

        updateRemindUI(imgFav, position);
    }

    /**
     * Tints the star amber for a favourite and white otherwise, using a colour filter on the
     * image.
     */
    private void updateRemindUI(ImageView imgFav, int position) {
        if (entries.get(position).isFavorite()) {
            // fav
            imgFav.setColorFilter(mContext.getColor(R.color.amber_500));
        } else {
            // unfav
            imgFav.setColorFilter(Color.WHITE);
        }
    }

    @Override
    public Filter getFilter() {
        return lessonfilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread. A match
     * is a case-insensitive substring of the title plus a space plus the transcript, in the
     * default locale. For example, "Cat" finds "The cat sat", and an empty constraint matches
     * every entry.
     */
    private class LesssonFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String charString = constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults oReturn = new FilterResults();
            final ArrayList<GeneralEntry> results = new ArrayList<GeneralEntry>();
            // Search
            for (int i = 0; i < lstfilter.size(); i++) {
                GeneralEntry model = lstfilter.get(i);
                String temp = model.getTitle() + " " + model.getTranscript();
                if (temp.toLowerCase(Locale.getDefault()).contains(charString)) {
                    results.add(model);
                }
            }
            oReturn.count = results.size();
            oReturn.values = results;

            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The filter only replaces entries and never touches lstfilter, so each new search
            // starts again from the full list last given to the constructor or setData.
            LessonAdapter.this.entries = (ArrayList<GeneralEntry>) results.values;
            notifyDataSetChanged();

        }

    }

    /**
     * Holds the views of one lesson row as found in item_lesson_basic; initContent fills it for
     * each row.
     */
    static class ViewHolder {
        LinearLayout lnCategory;
        FrameLayout imgLockItem;
        ImageView imgTheme, imgLesson, imgDownloaded, imgFav, imgTranslate;
        TextView tvTitle, tvTranslate, tvUnlockAll, tvDatePosted;
    }

    /**
     * Types 7, 21 and 22 load a remote PNG named by the entry id from a different folder for each
     * type. All other types cycle through ten bundled backgrounds by list position; for example,
     * position 23 gives 23 % 10 = 3, which selects bg_img4. Because this uses position, the
     * background of a row changes when a search shifts it.
     */
    private void setBackgroundCategory(int position, ImageView imgCat) {
        if (entries.get(position).getType() == 7) {
            loadImage(imgCat, "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i"
                    + entries.get(position).getId() + ".png");
        } else if (entries.get(position).getType() == 21) {
            loadImage(imgCat, "http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/q"
                    + entries.get(position).getId() + ".png");
        } else if (entries.get(position).getType() == 22) {
            loadImage(imgCat, "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/image/"
                    + entries.get(position).getId() + ".png");
        } else {
            int remainer = position % 10;

            if (remainer == 0) {
                imgCat.setImageResource(R.drawable.bg_img1);
            } else if (remainer == 1) {
                imgCat.setImageResource(R.drawable.bg_img2);
            } else if (remainer == 2) {
                imgCat.setImageResource(R.drawable.bg_img3);
            } else if (remainer == 3) {
                imgCat.setImageResource(R.drawable.bg_img4);
            } else if (remainer == 4) {
                imgCat.setImageResource(R.drawable.bg_img5);
            } else if (remainer == 5) {
                imgCat.setImageResource(R.drawable.bg_img6);
            } else if (remainer == 6) {
                imgCat.setImageResource(R.drawable.bg_img7);
            } else if (remainer == 7) {
                imgCat.setImageResource(R.drawable.bg_img8);
            } else if (remainer == 8) {
                imgCat.setImageResource(R.drawable.bg_img9);
            } else {
                imgCat.setImageResource(R.drawable.bg_img10);
            }
        }
    }

    /**
     * Uses the same frame drawable while loading and on failure, so a missing thumbnail still
     * shows a framed slot.
     */
    private void loadImage(ImageView imageView, String url) {
        Glide.with(imageView).load(url)
                .placeholder(R.drawable.frame_youtube)
                .error(R.drawable.frame_youtube)
                .into(imageView);
    }

    /**
     * Copies the ad's text, image and rating into the views that ViewHolderAdmod registered, and
     * hides optional views the ad leaves empty. The getters here return exactly those registered
     * views.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getIcon() != null) {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(Objects.requireNonNull(nativeAd.getIcon()).getDrawable());
        }

        // Price, store and advertiser use INVISIBLE, which keeps their space, while the rating bar
        // uses GONE and collapses.
        if (!TextUtils.isEmpty(nativeAd.getPrice())) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(nativeAd.getStore())) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        }

        if (nativeAd.getStarRating() != null) {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(Objects.requireNonNull(nativeAd.getStarRating()).floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        } else {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(nativeAd.getAdvertiser())) {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        } else {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        }

        // Called after every asset view is filled so that the SDK attaches the ad to the finished
        // view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Registers each asset view with the NativeAdView once, when the holder is built.
     * populateNativeAdView depends on these registrations, since a view not registered here would
     * come back null.
     */
    public static class ViewHolderAdmod {
        private final NativeAdView adView;

        private ViewHolderAdmod(View convertView) {
            adView = convertView.findViewById(R.id.ad_view);

            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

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
     * Shows a purchase dialog 90% of the screen wide with a transparent window background. entry
     * is used only by the watch-ads button.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(mContext, 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);
        TextView tvBuy = dialog.findViewById(R.id.btn_buy);
        TextView tvCancel = dialog.findViewById(R.id.btn_cancel);
        TextView tvPro = dialog.findViewById(R.id.btn_pro);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);
        TextView tvWatchAds = dialog.findViewById(R.id.btn_watch_ads);
        tvPrice.setText(productPrice);

        // Title and description follow the type of the first entry in entries, not the tapped
        // entry. Types other than 11, 12, 13 and 1 keep the layout's own text.
        if (entries.get(0).getType() == 11) {
            tvTitle.setText(mContext.getString(R.string.buy_conversation_1));
            tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_conversation_1));
        } else if (entries.get(0).getType() == 12) {
            tvTitle.setText(mContext.getString(R.string.buy_conversation_2));
            tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_conversation_2));
        } else if (entries.get(0).getType() == 13) {
            tvTitle.setText(mContext.getString(R.string.buy_conversation_3));
            tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_conversation_3));
        } else if(entries.get(0).getType() == 1) {
            tvTitle.setText(mContext.getString(R.string.buy_basic_grammar_pack));
            tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_basic_grammar));
        }

        // Every button dismisses the dialog after it acts. Buy hands the purchase to the host
        // through the listener, and Pro opens RemoveAdsActivity.
        tvBuy.setOnClickListener(view -> {
            onClickPurchaseConversationListener.onClickPurchase();
            dialog.dismiss();
        });

        tvCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        tvPro.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, RemoveAdsActivity.class);
            mContext.startActivity(intent);
            dialog.dismiss();
        });

        tvWatchAds.setOnClickListener(view -> {
            showRewardedAd(entry);
            dialog.dismiss();
        });


        dialog.show();
    }

    /**
     * The entry is unlocked only inside the reward callback: ReferenceControl marks it active and
     * notifyDataSetChanged reruns getView, so each row re-checks its lock. With no ad loaded, the
     * user only gets a toast.
     */
    private void showRewardedAd(GeneralEntry entry) {
        if (this.rewardedAd != null) {
            this.rewardedAd.show((Activity) this.mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();
                    ReferenceControl.setActiveLesson(mContext, entry, true);
                    notifyDataSetChanged();
                }
            });
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.ad_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the given ad until another call replaces it; every later watch-ads tap shows this same
     * object.
     */
    public void setRewardedAd(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    /**
     * Implemented by the host to start the pack purchase when the dialog's Buy button is tapped.
     */
    public interface OnClickPurchaseConversationListener {
        void onClickPurchase();
    }
}
