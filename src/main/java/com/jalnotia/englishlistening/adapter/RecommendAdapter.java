/*
 * Backs an adapter-driven list of lesson and video entries. Each GeneralEntry becomes either a
 * native ad row (type 100) or a content row whose thumbnail, lock state and tap action depend on
 * the entry's type. getView dispatches to initContent, which binds the views, decides whether the
 * row is locked, and wires its click listeners. Tapping an unlocked row builds an ad-free list and
 * a start index for the next activity, while tapping a locked row opens showBuyPackageDialog. That
 * dialog either calls the host's OnClickItemListener, opens the remove-ads screen, or plays the
 * RewardedAd supplied through setRewardedAd. A granted reward marks the entry active and refreshes
 * the list so rows rebind unlocked.
 */
package com.jalnotia.englishlistening.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotia.englishlistening.CommunicationActivity;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.OfflineLessonActivity;
import com.jalnotia.englishlistening.OfflineRecommendActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the Activity rather than a plain Context because it is also used to start activities,
 * build dialogs and show the rewarded ad.
 */
public class RecommendAdapter extends BaseAdapter {
    Activity mContext;
    ArrayList<GeneralEntry> entries;
    /**
     * When true, tapping an unlocked row passes the whole entries list onward; when false, only
     * the first 14 entries plus later ad-unlocked entries are passed.
     */
    boolean isActiveVersion;
    /**
     * When true, rows of types 21, 22, 3, 8, 17, 18 and 19 are never locked; types 7 and 20 do not
     * consult this flag.
     */
    boolean isFavorite;
    /**
     * Shown unchanged in the buy dialog's price text; it stays null until setProductPrice is
     * called.
     */
    String productPrice;
    /**
     * Called by the dialog's buy button without a null check, so it must be set before a locked
     * row can be tapped.
     */
    OnClickItemListener onClickItemListener;
    /**
     * Played by the dialog's watch-ads button; while it is null that button only shows a not-ready
     * toast.
     */
    private RewardedAd rewardedAd;
    /**
     * Keeps the caller's list by reference, so addAll and favorite toggles also change the list
     * the caller holds.
     */
    public RecommendAdapter(Activity mContext, ArrayList<GeneralEntry> entries, boolean isActiveVersion, boolean isFavorite) {
        this.mContext = mContext;
        this.entries = entries;
        this.isActiveVersion = isActiveVersion;
        this.isFavorite = isFavorite;
    }
    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.onClickItemListener = onClickItemListener;
    }

    /**
     * Swaps the list reference without refreshing; the caller must call notifyDataSetChanged
     * before rows reflect the new data.
     */
    public void setData(ArrayList<GeneralEntry> entries) {
        this.entries = entries;
    }

    /**
     * Appends in place and then refreshes, so existing rows keep their positions and therefore
     * their lock state.
     */
    public void addAll(List<GeneralEntry> listEntry) {
        entries.addAll(listEntry);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    /**
     * Uses the entry's own id, so entries of different types can share an id; this is why the
     * click handlers compare id and type together.
     */
    @Override
    public long getItemId(int i) {
        return entries.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GeneralEntry item = entries.get(position);
        // Type 100 marks a native ad slot whose entry carries a loaded NativeAd instead of lesson
        // data.
        if (item.getType() == 100) {
            ///initAdmodUnified
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and the recycled view argument is not reused.
            // Views that the binding code never touches therefore keep the layout's default state.
            @SuppressLint("InflateParams") View v = vi.inflate(R.layout.item_recommend_ad_unified, null);
            ViewHolderAdmod holderAdmod = new ViewHolderAdmod(v);
            // The holder registers every asset view first, because populateNativeAdView reads each
            // of them back through requireNonNull.
            populateNativeAdView(item.getUnifiedNativeAd(), holderAdmod.getAdView());
            return v;
        }
        return initContent(item, position);
    }

    /**
     * Builds a content row in three passes: per-type binding and click setup, then the thumbnail,
     * then the favorite, video and translate buttons shared by all types. Position matters because
     * the first 14 rows (0 to 13) are never locked.
     */
    private View initContent(GeneralEntry entry, int position) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View v = vi.inflate(R.layout.item_recommend, null);
        ViewHolder holder = new ViewHolder();
        holder.itemRecommend = v.findViewById(R.id.item_recommend);
        holder.tvTitle = v.findViewById(R.id.tv_title);
        holder.tvTime = v.findViewById(R.id.tv_time);
        holder.imgRecommend = v.findViewById(R.id.img_recommend);
        holder.imgTranslate = v.findViewById(R.id.img_translate);
        holder.imgFavorite = v.findViewById(R.id.img_favorite_video);
        holder.imgVideo = v.findViewById(R.id.img_video);
        holder.lnButton = v.findViewById(R.id.ln_button);
        holder.imgLockRecommend = v.findViewById(R.id.img_lock_recommend);
        holder.tvUnlockAll = v.findViewById(R.id.tv_unlock);
        // The tag is set for the holder pattern, but getView inflates a new row on each call and
        // never reads it back.
        v.setTag(holder);
        holder.tvTitle.setText(entry.getTitle());
        // Types 7, 20, 21, 22, 3, 8, 17, 18, 19 and 14 each get their own binding; any other type
        // gets a title and thumbnail but no row click.
        switch (entry.getType()) {
            case 7: //Interesting
                holder.imgFavorite.setImageResource(R.drawable.ic_favorate_off);
                holder.imgVideo.setVisibility(View.GONE);
                holder.tvTime.setText(entry.getTime());
                // A row is locked only when it is neither active nor ad-unlocked and its position
                // is past 13. An inactive row at position 5 shows no lock views and opens
                // normally.
                if (!entry.isActive(mContext) && !entry.isActiveByAds(mContext)) {
                    if (position > 13)
                        visibleButtonLock(holder, entry);
                } else {
                    goneButtonLock(holder);
                }
                // The lock test is repeated at tap time rather than captured at bind time, so an
                // entry unlocked by a reward opens even before the list refreshes.
                holder.itemRecommend.setOnClickListener(view -> {
                    //show dialog
                    if (position > 13 && !entry.isActive(mContext) && !entry.isActiveByAds(mContext)) {
                        showBuyPackageDialog(entry);
                    } else {
                        // list_short is the set of entries the next screen may page through:
                        // everything in the full version, otherwise the first 14 entries plus
                        // later ones unlocked by ads.
                        List<GeneralEntry> list_short;
                        if (isActiveVersion) {
                            list_short = new ArrayList<>(entries);
                        } else {
                            // Math.min keeps subList in range when fewer than 14 entries exist.
                            // With 8 entries, the copy is all 8 and the loop below does nothing.
                            list_short = new ArrayList<>(entries.subList(0, Math.min(entries.size(), 14)));
                            for (int i = 14; i < entries.size(); i++) {
                                if (entries.get(i).isActiveByAds(mContext)) {
                                    list_short.add(entries.get(i));
                                }
                            }
                            // Sends a tapped ad-unlocked entry to a single-lesson screen when its
                            // position lies beyond list_short's length. Example: with 20 entries
                            // and only indices 16 and 18 ad-unlocked, list_short has 16 items.
                            // Tapping position 16 or 18 therefore takes this branch.
                            if (position > list_short.size() - 1 && entry.isActiveByAds(mContext)) {
                                Intent intent = new Intent(mContext, OfflineLessonActivity.class);
                                intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                                mContext.startActivity(intent);
                                return;
                            }
                        }
                        // Rebuilds the list without ad rows and finds the tapped entry's index in
                        // it. positionData counts each non-ad entry up to and including the first
                        // match. Example: for A, ad, B, C with B tapped, A gives 0 and B gives 1,
                        // then counting stops, so index 1 points at B. If nothing matches, the
                        // index ends at the last item.
                        ArrayList<GeneralEntry> data = new ArrayList<>();
                        int positionData = -1;
                        boolean isIncrease = false;
                        for (GeneralEntry generalEntry : list_short) {
                            if (generalEntry.getType() != 100) {
                                data.add(generalEntry);
                                if (!isIncrease) {
                                    positionData++;
                                }
                                // Matches on both id and type, because ids alone can repeat across
                                // entry types.
                                if (entries.get(position).getId() == generalEntry.getId()
                                        && entries.get(position).getType() == generalEntry.getType()) {
                                    isIncrease = true;
                                }
                            }
                        }
                        Intent i = new Intent(mContext, LessonsAllActivity.class);
                        i.putExtra("EXTRA_ENTRY_LIST", data);
                        i.putExtra("EXTRA_POSITION_ENTRY", positionData);
                        mContext.startActivity(i);
                    }
                });
                break;
            // Communication topics hide the button strip and open a single topic screen, not a
            // paged list, so no list is built here.
            case 20: //Communication
                holder.lnButton.setVisibility(View.GONE);
                if (!entry.isActive(mContext) && !entry.isActiveByAds(mContext)) {
                    if (position > 13)
                        visibleButtonLock(holder, entry);
                } else {
                    goneButtonLock(holder);
                }
                holder.itemRecommend.setOnClickListener(view -> {
                    if (position > 13 && !entry.isActive(mContext) && !entry.isActiveByAds(mContext)) {
                        showBuyPackageDialog(entry);
                    } else {// open the communication topic
                        Intent intent = new Intent(mContext, CommunicationActivity.class);
                        intent.putExtra("EXTRA_CATEGORY_ENTRY", entry);
                        mContext.startActivity(intent);
                    }
                });
                break;
            // Types 21 and 22 hide the time and video button. Apart from the isFavorite bypass of
            // the lock, they follow the same tap path as type 7.
            case 21:
            case 22:
                holder.tvTime.setVisibility(View.GONE);
                holder.imgVideo.setVisibility(View.GONE);
                holder.imgFavorite.setImageResource(R.drawable.ic_favorate_off);
                // In favorite mode every row is treated as unlocked, whatever its position or
                // active state.
                if (!entry.isActive(mContext) && !entry.isActiveByAds(mContext) && !isFavorite) {
                    if (position > 13) {
                        visibleButtonLock(holder, entry);
                    }
                } else {
                    goneButtonLock(holder);
                }
                holder.itemRecommend.setOnClickListener(view -> {
                    if (position > 13 && !entry.isActive(mContext) && !entry.isActiveByAds(mContext) && !isFavorite) {
                        showBuyPackageDialog(entry);
                    } else {
                        List<GeneralEntry> list_short;
                        if (isActiveVersion) {
                            list_short = new ArrayList<>(entries);
                        } else {
                            list_short = new ArrayList<>(entries.subList(0, Math.min(entries.size(), 14)));
                            for (int i = 14; i < entries.size(); i++) {
                                if (entries.get(i).isActiveByAds(mContext)) {
                                    list_short.add(entries.get(i));
                                }
                            }
                            if (position > list_short.size() - 1 && entry.isActiveByAds(mContext)) {
                                Intent intent = new Intent(mContext, OfflineLessonActivity.class);
                                intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                                mContext.startActivity(intent);
                                return;
                            }
                        }
                        ArrayList<GeneralEntry> data = new ArrayList<>();
                        int positionData = -1;
                        boolean isIncrease = false;
                        for (GeneralEntry generalEntry : list_short) {
                            if (generalEntry.getType() != 100) {
                                data.add(generalEntry);
                                if (!isIncrease) {
                                    positionData++;
                                }
                                if (entries.get(position).getId() == generalEntry.getId()
                                        && entries.get(position).getType() == generalEntry.getType()) {
                                    isIncrease = true;
                                }
                            }
                        }
                        Intent i = new Intent(mContext, LessonsAllActivity.class);
                        i.putExtra("EXTRA_ENTRY_LIST", data);
                        i.putExtra("EXTRA_POSITION_ENTRY", positionData);
                        mContext.startActivity(i);
                    }
                });
                break;
            // These video-style types carry a time label and keep the video button. Their paged
            // list goes to RecommendAllActivity.
            case 3:
            case 8:
            case 17:
            case 18:
            case 19:
                holder.tvTime.setText(entry.getTime());
                if (!entry.isActive(mContext) && !entry.isActiveByAds(mContext) && !isFavorite) {
                    if (position > 13) visibleButtonLock(holder, entry);
                } else {
                    goneButtonLock(holder);
                }
                holder.itemRecommend.setOnClickListener(view -> {
                    if (position > 13 && !entry.isActive(mContext) && !entry.isActiveByAds(mContext) && !isFavorite) {
                        showBuyPackageDialog(entry);
                    } else {
                        List<GeneralEntry> list_short;
                        if (isActiveVersion) {
                            list_short = new ArrayList<>(entries);
                        } else {
                            list_short = new ArrayList<>(entries.subList(0, Math.min(entries.size(), 14)));
                            for (int i = 14; i < entries.size(); i++) {
                                if (entries.get(i).isActiveByAds(mContext)) {
                                    list_short.add(entries.get(i));
                                }
                            }
                            // Same overflow rule as above, but the single ad-unlocked entry opens
                            // the offline recommend screen instead of the offline lesson screen.
                            if (position > list_short.size() - 1 && entry.isActiveByAds(mContext)) {
                                Intent intent = new Intent(mContext, OfflineRecommendActivity.class);
                                intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                                mContext.startActivity(intent);
                                return;
                            }
                        }
                        ArrayList<GeneralEntry> data = new ArrayList<>();
                        int positionData = -1;
                        boolean isIncrease = false;
                        for (GeneralEntry generalEntry : list_short) {
                            if (generalEntry.getType() != 100) {
                                data.add(generalEntry);
                                if (!isIncrease) {
                                    positionData++;
                                }
                                // Video rows are matched by video id rather than id and type, so
                                // the start index lands on the first entry sharing the tapped
                                // row's video id.
                                if (entries.get(position).getVideoId().equals(generalEntry.getVideoId())) {
                                    isIncrease = true;
                                }
                            }
                        }
                        Intent i = new Intent(mContext, RecommendAllActivity.class);
                        i.putExtra("EXTRA_ENTRY_LIST", data);
                        i.putExtra("EXTRA_POSITION_ENTRY", positionData);
                        mContext.startActivity(i);
                    }

                });
                break;
            // Type 14 rows are never locked and hide the buttons and favorite icon. A tap always
            // opens the video screen for that single entry.
            case 14:
                holder.lnButton.setVisibility(View.GONE);
                holder.imgFavorite.setVisibility(View.GONE);
                holder.itemRecommend.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, VideoRecommendActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                    mContext.startActivity(intent);
                });
                break;
            default:
                break;
        }

        // Types 21, 7, 20 and 22 build the thumbnail address from the numeric id. All other types
        // build it from the video id.
        switch (entry.getType()) {
            case 21:
                loadImage(holder, "http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/q" + entry.getId() + ".png");
                break;
            case 7:
                loadImage(holder, "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i" + entry.getId() + ".png");
                break;
            case 20:
                loadImage(holder, "http://203.0.113.10/learningenglishcommunicationanufgr/image/topic/" + entry.getId() + ".png");
                break;
            case 22:
                loadImage(holder, "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/image/" + entry.getId() + ".png");
                break;
            default:
                loadImage(holder, String.format("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/%s.png", entry.getVideoId()));
        }
        // Colors the favorite icon from the entry's current flag. Types 14 and 20 hide the button
        // strip, but the listeners below are attached to every row.
        updateFavoriteUI(holder.imgFavorite, position);
        holder.imgVideo.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, VideoRecommendActivity.class);
            intent.putExtra("EXTRA_LESSON_ENTRY", entry);
            mContext.startActivity(intent);
        });

        // Translates the title, passing the entry type along with the target language code "en".
        holder.imgTranslate.setOnClickListener(view -> Util.translate(mContext, entry.getType(), entry.getTitle(), "en"));

        // Toggling is done by position, so it acts on whatever entry sits at that index in the
        // shared list when tapped.
        holder.imgFavorite.setOnClickListener(view -> addFavorite(holder.imgFavorite, position));

        return v;
    }

    /**
     * Uses the same frame drawable both while loading and on failure, so a missing thumbnail looks
     * like an unloaded one.
     */
    private void loadImage(ViewHolder holder, String url) {
        Glide.with(holder.imgRecommend).load(url)
                .placeholder(R.drawable.frame_youtube).error(R.drawable.frame_youtube)
                .into(holder.imgRecommend);
    }

    /**
     * Hides both lock views; applied to active rows so the layout's default lock state is cleared.
     */
    private void goneButtonLock(ViewHolder holder) {
        holder.imgLockRecommend.setVisibility(View.GONE);
        holder.tvUnlockAll.setVisibility(View.GONE);
    }

    /**
     * Shows both lock views and makes each open the buy dialog for this entry, so the lock icon
     * and the unlock text behave the same.
     */
    private void visibleButtonLock(ViewHolder holder, GeneralEntry entry) {
        holder.imgLockRecommend.setVisibility(View.VISIBLE);
        holder.tvUnlockAll.setVisibility(View.VISIBLE);
        holder.imgLockRecommend.setOnClickListener(view -> {
            showBuyPackageDialog(entry);
        });
        holder.tvUnlockAll.setOnClickListener(view -> {
            showBuyPackageDialog(entry);
        });
    }

    /**
     * Amber marks a favorite and white a non-favorite, with the color applied as a filter over the
     * icon drawable.
     */
    private void updateFavoriteUI(ImageView imgFavorite, int position) {
        if (entries.get(position).isFavorite()) {
            imgFavorite.setColorFilter(mContext.getColor(R.color.amber_500));
        } else {
            imgFavorite.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Flips the in-memory flag first, then writes the change to the bookmark database, then
     * recolors the icon. Types 7, 21 and 22 are stored as lessons and every other type as a video,
     * so add and remove must use the same split.
     */
    private void addFavorite(ImageView icon, int position) {
        BookMarkDB bookMarkDB = new BookMarkDB(mContext);
        if (entries.get(position).isFavorite()) {
            entries.get(position).setFavorite(false);
            // The type test must match the one in the add branch, or a removal would target the
            // wrong bookmark table.
            if (entries.get(position).getType() == 7 || entries.get(position).getType() == 21 || entries.get(position).getType() == 22) {
                bookMarkDB.removeFavoriteLesson(entries.get(position));
            } else
                bookMarkDB.removeFavoriteVideo(entries.get(position));
            Toast.makeText(mContext, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(position).setFavorite(true);
            if (entries.get(position).getType() == 7 || entries.get(position).getType() == 21 || entries.get(position).getType() == 22) {
                bookMarkDB.addLessonBookmark(entries.get(position));
            } else
                bookMarkDB.addFavoriteVideo(entries.get(position));
            Toast.makeText(mContext, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateFavoriteUI(icon, position);
    }

    /**
     * Copies the ad's text and image assets into the registered views, then hands the ad to the
     * view. Headline, body and call-to-action are filled unconditionally, while optional assets
     * are hidden when the ad lacks them.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // A missing icon leaves the icon view as inflated rather than hiding it.
        if (nativeAd.getIcon() != null) {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        // Store, price and advertiser are removed from the layout with GONE when absent, so the
        // neighboring views close the gap.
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
        // The rating bar uses INVISIBLE rather than GONE, so it keeps its space when the ad has no
        // star rating.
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
        // Binding the NativeAd comes after all asset views are registered and filled, so the ad
        // view tracks the views that now show its content.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Builds a fresh dialog on each call, offering purchase, the pro screen, or a rewarded ad that
     * unlocks only the given entry.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(mContext);
        // The title feature must be removed before setContentView, since window features cannot be
        // requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sizes the dialog to 90 percent of the screen width, with height following its content.
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(mContext, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);
        TextView btnBuy = dialog.findViewById(R.id.btn_buy);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnPro = dialog.findViewById(R.id.btn_pro);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);
        TextView btnWatchAds = dialog.findViewById(R.id.btn_watch_ads);

        // Shows productPrice as given; if setProductPrice was never called, the text is null.
        tvPrice.setText(productPrice);

        // The pack text follows the first entry's type, not the tapped entry's, so it names the
        // pack of the whole list. An unlisted type leaves the layout's default text.
        switch (entries.get(0).getType()) {
            case 17:
                tvTitle.setText(mContext.getString(R.string.buy_shorts_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_shorts));
                break;
            case 7:
                tvTitle.setText(mContext.getString(R.string.buy_interesting_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_interesting));
                break;
            case 20:
                tvTitle.setText(mContext.getString(R.string.buy_communication_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_communication));
                break;
            case 18:
                tvTitle.setText(mContext.getString(R.string.buy_story_level1_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_story_level1));
                break;
            case 19:
                tvTitle.setText(mContext.getString(R.string.buy_story_level2_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_story_level2));
                break;
            case 21:
                tvTitle.setText(mContext.getString(R.string.buy_reading_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_reading));
                break;
            case 22:
                tvTitle.setText(mContext.getString(R.string.buy_pronunciation_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_pronunciation));
                break;
            case 3:
                tvTitle.setText(mContext.getString(R.string.buy_latest_update_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_latest_update));
                break;
            case 8:
                tvTitle.setText(mContext.getString(R.string.buy_story_pack));
                tvDescription.setText(mContext.getString(R.string.unlock_and_remove_ads_in_story));
                break;
            default:
                break;
        }
        // Purchase handling belongs to the host through the listener; the adapter only dismisses
        // the dialog.
        btnBuy.setOnClickListener(view -> {
            onClickItemListener.onClickPurchase();
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btnPro.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, RemoveAdsActivity.class);
            mContext.startActivity(intent);
            dialog.dismiss();
        });
        // The reward is tied to this entry, so watching an ad unlocks just this one row, not the
        // pack.
        btnWatchAds.setOnClickListener(view -> {
            showRewardedAd(entry);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Plays the rewarded ad if one has been supplied. Otherwise it tells the user the ad is not
     * ready and unlocks nothing.
     */
    private void showRewardedAd(GeneralEntry entry) {
        if (rewardedAd != null) {
            // The callback runs only when the reward is earned; closing the ad early does not
            // unlock the entry.
            rewardedAd.show(mContext, rewardItem -> {
                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();
                // Persists the unlock so isActiveByAds reports true for this entry on later binds
                // and taps.
                ReferenceControl.setActiveLesson(mContext, entry, true);
                // Rebinding hides the lock views on the newly unlocked row and lets it join
                // list_short for later paged navigation.
                notifyDataSetChanged();
            });
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.ad_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The host supplies the loaded ad; the adapter reads this field only when the watch-ads button
     * is tapped.
     */
    public void setRewardedAd(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    /**
     * Implemented by the host to start the purchase flow when the dialog's buy button is tapped.
     */
    public interface OnClickItemListener {
        void onClickPurchase();
    }

    /**
     * Groups the content row's views looked up in initContent. Some, such as lnButton, imgVideo
     * and tvTime, are hidden per type.
     */
    static class ViewHolder {
        View itemRecommend;
        TextView tvTitle;
        TextView tvTime;
        ImageView imgRecommend;
        ImageView imgTranslate;
        ImageView imgFavorite;
        ImageView imgVideo;
        LinearLayout lnButton;
        ImageView imgLockRecommend;
        TextView tvUnlockAll;
    }

    /**
     * Wraps a NativeAdView whose asset views are all registered on construction, ready for
     * populateNativeAdView.
     */
    public static class ViewHolderAdmod {

        private final NativeAdView adView;

        private ViewHolderAdmod(View view) {
            adView = view.findViewById(R.id.ad_view);
            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            adView.setMediaView(adView.findViewById(R.id.ad_media));

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            // Each asset view must be registered on the NativeAdView so the ad can attribute
            // clicks and impressions to it. populateNativeAdView also fetches each one back
            // through these getters.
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
}
