/*
 * Shows a list of GeneralEntry items as cards in a RecyclerView and decides for each item, from
 * its type, which card parts are visible, which thumbnail URL to load and which screen a tap
 * opens. Each bind first resets the reused holder's views, then shows the lock overlay only when
 * the entry is not active, not active by ads, and is either at position 14 or later or flagged as
 * visibly locked. Tapping a locked item opens a purchase dialog, which fills in a price
 * asynchronously through the BillingClient. From that dialog the user can hand the purchase to the
 * OnClickItemListener or, inside a HomeActivity, unlock the entry by watching a rewarded ad. The
 * star icon toggles the entry's favorite flag and writes the change to BookMarkDB.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.jalnotia.englishlistening.CommunicationActivity;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecommendRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    ArrayList<GeneralEntry> entries;
    OnClickItemListener onClickItemListener;
    int contentType;
    boolean isActive;
    /**
     * Caps the number of rows shown. Zero or a negative value means every entry is shown.
     */
    int maxItemsView;
    /**
     * When true, the lock overlay stays hidden for types 3, 7, 8, 17, 18, 19, 21 and 22. The card
     * click handlers do not read this flag.
     */
    boolean isFavorite;
    /**
     * Rows after this index launch their screen with a position shifted down by one.
     */
    int posLockEntry;
    /**
     * May be null. In that case the purchase dialog skips the price query and keeps the price text
     * from the layout.
     */
    BillingClient billingClient;
    /**
     * The list is kept by reference, so later edits the caller makes to it appear after the next
     * notify call.
     */
    public RecommendRecyclerAdapter(Activity activity, ArrayList<GeneralEntry> entries, boolean isActive, boolean isFavorite, int maxItemsView, int posLockEntry) {
        this.activity = activity;
        this.entries = entries;
        this.isActive = isActive;
        this.maxItemsView = maxItemsView;
        this.isFavorite = isFavorite;
        this.posLockEntry = posLockEntry;
    }

    /**
     * Must be called before a buy button in the purchase dialog is tapped, because that handler
     * calls the listener directly.
     */
    public void setOnClickItemListener(OnClickItemListener onClickItemListener, int contentType) {
        this.onClickItemListener = onClickItemListener;
        this.contentType = contentType;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * Only swaps the reference. The caller has to trigger a notify call for the rows to redraw.
     */
    public void setData(ArrayList<GeneralEntry> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        // For example, a cap of 5 with 12 entries gives 5 rows, and a cap of 5 with 3 entries
        // gives 3 rows.
        if (maxItemsView > 0) {
            return Math.min(maxItemsView, entries.size());
        }
        return entries.size();
    }

    @NonNull
    @Override
    public RecommendRecyclerAdapter.RecommendHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_recommend, parent, false);
        return new RecommendRecyclerAdapter.RecommendHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast always succeeds, since onCreateViewHolder creates no other holder class.
        RecommendHolder recommendHolder = (RecommendHolder) holder;
        GeneralEntry entry = entries.get(position);
        recommendHolder.tvTitle.setText(entry.getTitle());
        // Holders are recycled, so the lock views, the button row, the favorite icon, the time
        // text and the video icon are reset to their defaults before the per-type switch hides
        // some of them.
        goneButtonLock(recommendHolder);
        recommendHolder.lnButton.setVisibility(View.VISIBLE);
        recommendHolder.imgFavorite.setVisibility(View.VISIBLE);
        recommendHolder.tvTime.setVisibility(View.VISIBLE);
        recommendHolder.imgVideo.setVisibility(View.VISIBLE);
        // Type 14 never shows a lock. Types that match no case get no card listener here and only
        // receive the default thumbnail below.
        switch (entry.getType()) {
            case 3:
            case 8:
            case 17:
            case 18:
            case 19:
                recommendHolder.tvTime.setText(entry.getTime());
                // When neither branch matches, the lock stays hidden from the reset above. For
                // example, position 3 with the flag cleared shows no lock.
                if (entry.isActive(activity)
                        || entry.isActiveByAds(activity)
                        || isFavorite) {
                    goneButtonLock(recommendHolder);
                } else if (position > 13 || entry.isVisibleLock()) {
                    visibleButtonLock(recommendHolder, entry);
                }
                // For an entry that is neither active nor active by ads, a row at position 14 or
                // later, or a flagged row, opens the purchase dialog and returns. Any other row
                // opens its list screen.
                recommendHolder.itemRecommend.setOnClickListener(view -> {
                    // Works on a copy so that removing an entry for the next screen leaves the
                    // adapter's own list unchanged.
                    ArrayList<GeneralEntry> entries1 = new ArrayList<>(entries);
                    if (!entry.isActive(activity)
                            && !entry.isActiveByAds(activity)) {
                        if (position > 13 || entry.isVisibleLock()) {
                            showBuyPackageDialog(entry);
                            return;
                        }
                        // drop the first locked entry from the list handed to the next screen
                        for (GeneralEntry item : entries) {
                            // remove(Object) uses equals and takes out only the first match, and
                            // the loop stops after one removal.
                            if (item.isVisibleLock()) {
                                entries1.remove(item);
                                break;
                            }
                        }
                    }
                    // For example, with posLockEntry 5, position 8 is sent as 7, while position 5
                    // or 3 is sent unchanged.
                    int posLesson = position > posLockEntry ? (position - 1) : position;
                    Intent intent = new Intent(activity, RecommendAllActivity.class);
                    // An ArrayList goes through the Serializable overload of putExtra, so every
                    // GeneralEntry in it must be serializable at runtime.
                    intent.putExtra("EXTRA_ENTRY_LIST", entries1);
                    intent.putExtra("EXTRA_POSITION_ENTRY", posLesson);
                    activity.startActivity(intent);
                });
                break;
            case 7:
                // Sets the icon drawable for this type. Its tint is applied later by
                // updateFavoriteUI.
                recommendHolder.imgFavorite.setImageResource(R.drawable.ic_favorate_off);
                recommendHolder.imgVideo.setVisibility(View.GONE);
                recommendHolder.tvTime.setText(entry.getTime());
                if (entry.isActive(activity)
                        || isFavorite
                        || entry.isActiveByAds(activity)) {
                    goneButtonLock(recommendHolder);
                } else if (position > 13 || entry.isVisibleLock()) {
                    visibleButtonLock(recommendHolder, entry);
                }
                recommendHolder.itemRecommend.setOnClickListener(view -> {
                    ArrayList<GeneralEntry> entries1 = new ArrayList<>(entries);
                    if (!entry.isActive(activity)
                            && !entry.isActiveByAds(activity)) {
                        if (position > 13 || entry.isVisibleLock()) {
                            showBuyPackageDialog(entry);
                            return;
                        }

                        for (GeneralEntry item : entries) {
                            if (item.isVisibleLock()) {
                                entries1.remove(item);
                                break;
                            }
                        }
                    }
                    // Uses the same position shift as the other list types, but opens
                    // LessonsAllActivity instead.
                    int posLesson = position > posLockEntry ? (position - 1) : position;
                    Intent intent = new Intent(activity, LessonsAllActivity.class);
                    intent.putExtra("EXTRA_ENTRY_LIST", entries1);
                    intent.putExtra("EXTRA_POSITION_ENTRY", posLesson);
                    activity.startActivity(intent);
                });
                break;
            case 20:
                // Hides the whole button row for this type. The favorites flag is not part of the
                // lock test here.
                recommendHolder.lnButton.setVisibility(View.GONE);
                if (entry.isActive(activity)
                        || entry.isActiveByAds(activity)) {
                    goneButtonLock(recommendHolder);
                } else if (position > 13 || entry.isVisibleLock()) {
                    visibleButtonLock(recommendHolder, entry);
                }

                recommendHolder.itemRecommend.setOnClickListener(view -> {
                    ArrayList<GeneralEntry> entries1 = new ArrayList<>(entries);
                    if (!entry.isActive(activity)
                            && !entry.isActiveByAds(activity)) {
                        if (position > 13 || entry.isVisibleLock()) {
                            showBuyPackageDialog(entry);
                            return;
                        }

                        for (GeneralEntry item : entries) {
                            if (item.isVisibleLock()) {
                                entries1.remove(item);
                                break;
                            }
                        }
                    }
                    // This type passes only the tapped entry, under a different extra key, rather
                    // than the list and a position.
                    Intent intent = new Intent(activity, CommunicationActivity.class);
                    intent.putExtra("EXTRA_CATEGORY_ENTRY", entry);
                    activity.startActivity(intent);
                });
                break;
            case 21:
            case 22:
                // These types hide the time text and the video icon and then follow the same lock
                // and launch rules as type 7.
                recommendHolder.tvTime.setVisibility(View.GONE);
                recommendHolder.imgVideo.setVisibility(View.GONE);
                recommendHolder.imgFavorite.setImageResource(R.drawable.ic_favorate_off);
                if (entry.isActive(activity)
                        || isFavorite
                        || entry.isActiveByAds(activity)) {
                    goneButtonLock(recommendHolder);
                } else if (position > 13 || entry.isVisibleLock()) {
                    visibleButtonLock(recommendHolder, entry);
                }
                recommendHolder.itemRecommend.setOnClickListener(view -> {
                    ArrayList<GeneralEntry> entries1 = new ArrayList<>(entries);
                    if (!entry.isActive(activity)
                            && !entry.isActiveByAds(activity)) {
                        if (position > 13 || entry.isVisibleLock()) {
                            showBuyPackageDialog(entry);
                            return;
                        }
                        for (GeneralEntry item : entries) {
                            if (item.isVisibleLock()) {
                                entries1.remove(item);
                                break;
                            }
                        }
                    }
                    int posLesson = position > posLockEntry ? (position - 1) : position;
                    Intent intent = new Intent(activity, LessonsAllActivity.class);
                    intent.putExtra("EXTRA_ENTRY_LIST", entries1);
                    intent.putExtra("EXTRA_POSITION_ENTRY", posLesson);
                    activity.startActivity(intent);
                });
                break;

            case 14:
                // Type 14 has no lock test and no purchase path. A tap always opens the video
                // screen with this entry.
                recommendHolder.lnButton.setVisibility(View.GONE);
                recommendHolder.imgFavorite.setVisibility(View.GONE);

                recommendHolder.itemRecommend.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, VideoRecommendActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", entry);
                    activity.startActivity(intent);
                });
                break;
        }

        // Picks the thumbnail URL. Types 7, 20, 21 and 22 build it from getId, and every other
        // type builds it from getVideoId.
        switch (entry.getType()) {
            case 7:
                String urlInteresting = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i" + entry.getId() + ".png";
                loadImage(recommendHolder.imgRecommend, urlInteresting);
                break;
            case 20:
                String urlCommunication = "http://203.0.113.10/learningenglishcommunicationanufgr/image/topic/" + entry.getId() + ".png";
                loadImage(recommendHolder.imgRecommend, urlCommunication);
                break;
            case 21:
                String urlReading = "http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/q" + entry.getId() + ".png";
                loadImage(recommendHolder.imgRecommend, urlReading);
                break;
            case 22:
                String url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/image/" + entry.getId() + ".png";
                loadImage(recommendHolder.imgRecommend, url);
                break;
            default:
                String urlDefault = "http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/" + entry.getVideoId() + ".png";
                loadImage(recommendHolder.imgRecommend, urlDefault);
                break;
        }

        // Runs on every bind, so a recycled holder never keeps the previous row's tint.
        updateFavoriteUI(recommendHolder.imgFavorite, position);

        // Set for every type, including those whose video icon was hidden above.
        recommendHolder.imgVideo.setOnClickListener(view -> {
            Intent intent = new Intent(activity, VideoRecommendActivity.class);
            intent.putExtra("EXTRA_LESSON_ENTRY", entry);
            activity.startActivity(intent);
        });

        recommendHolder.imgTranslate.setOnClickListener(view -> {
            Util.translate(activity, entry.getType(), entry.getTitle(), "en");
        });

        recommendHolder.imgFavorite.setOnClickListener(view -> {
            // position is the value captured at bind time, and addFavorite indexes entries with
            // it.
            addFavorite(recommendHolder.imgFavorite, position);
        });
    }

    /**
     * Builds a new dialog on each call, with no title and a transparent window background, sized
     * through UtilFunction.getScreenWidth with a factor of 0.9 and wrap-content height.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);
        TextView btnBuy = dialog.findViewById(R.id.btn_buy);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        TextView btnPro = dialog.findViewById(R.id.btn_pro);
        TextView tvPrice = dialog.findViewById(R.id.tv_price);
        TextView btnWatchAds = dialog.findViewById(R.id.btn_watch_ads);

        // The price arrives asynchronously and is written into tvPrice once the billing callback
        // runs.
        queryProductDetails(entry, tvPrice);

        // Each type picks its own title and description string pair. Types without a case, such as
        // 14, keep the text from the layout.
        switch (entry.getType()) {
            case 3:
                tvTitle.setText(activity.getString(R.string.buy_latest_update_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_latest_update));
                break;
            case 7: // QUAN TAM
                tvTitle.setText(activity.getString(R.string.buy_interesting_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_interesting));
                break;
            case 20: // GIAO TIEP
                tvTitle.setText(activity.getString(R.string.buy_communication_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_communication));
                break;

            case 21:
                tvTitle.setText(activity.getString(R.string.buy_reading_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_reading));
                break;

            case 22:
                tvTitle.setText(activity.getString(R.string.buy_pronunciation_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_pronunciation));
                break;
            case 17:
                tvTitle.setText(activity.getString(R.string.buy_shorts_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_shorts));
                break;
            case 18:
                tvTitle.setText(activity.getString(R.string.buy_story_level1_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_story_level1));
                break;
            case 19:
                tvTitle.setText(activity.getString(R.string.buy_story_level2_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_story_level2));
                break;
            case 8:
                tvTitle.setText(activity.getString(R.string.buy_story_pack));
                tvDescription.setText(activity.getString(R.string.unlock_and_remove_ads_in_story));
                break;
        }
        btnBuy.setOnClickListener(view -> {
            // Sends the entry's own type, not the contentType stored by setOnClickItemListener.
            onClickItemListener.onClickPurchase(entry.getType());
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btnPro.setOnClickListener(view -> {
            // Opens the screen for the full purchase and closes the dialog.
            Intent intent = new Intent(activity, RemoveAdsActivity.class);
            activity.startActivity(intent);
            dialog.dismiss();
        });
        btnWatchAds.setOnClickListener(view -> {
            // Rewarded ads are offered only from a HomeActivity. From any other activity this
            // button just closes the dialog.
            if (activity instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) activity;
                // Runs when the ad grants its reward. It persists the active flag, clears the
                // visible-lock flag, then rebinds every row because lock overlays elsewhere may
                // change too.
                homeActivity.showRewardedAd(() -> {
                    ReferenceControl.setActiveLesson(activity, entry, true);
                    entry.setVisibleLock(false);
                    notifyDataSetChanged();
                });
            }
            // Runs right away, before the ad's callback fires.
            dialog.dismiss();
        });
        dialog.show();
    }

    private void loadImage(ImageView view, String url) {
        // Glide.with(view) ties the request to the view, and the same frame drawable is used while
        // loading and on failure.
        Glide.with(view).load(url)
                .placeholder(R.drawable.frame_youtube)
                .error(R.drawable.frame_youtube)
                .into(view);
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's id. RecyclerView reads item ids only when stable ids are enabled.
        return entries.get(position).getId();
    }

    /**
     * Hides both the lock icon and the unlock label together.
     */
    private void goneButtonLock(RecommendHolder holder) {
        holder.imgLockRecommend.setVisibility(View.GONE);
        holder.tvUnlockAll.setVisibility(View.GONE);
    }

    /**
     * Both views open the same purchase dialog. Their listeners are reassigned on every call, so a
     * recycled holder always points at the current entry.
     */
    private void visibleButtonLock(RecommendHolder holder, GeneralEntry entry) {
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
     * Tints the icon amber for favorites and white otherwise, leaving the drawable itself
     * unchanged.
     */
    private void updateFavoriteUI(ImageView imageView, int position) {
        if (entries.get(position).isFavorite()) {
            imageView.setColorFilter(activity.getColor(R.color.amber_500));
        } else {
            imageView.setColorFilter(Color.WHITE);
        }

    }

    /**
     * Flips the in-memory flag first, then updates the database, shows a toast and recolors the
     * icon. Types 7, 21 and 22 use the lesson bookmark table, and all other types use the video
     * table. A new BookMarkDB is created on each tap.
     */
    private void addFavorite(ImageView imageView, int position) {
        BookMarkDB bookMarkDB = new BookMarkDB(activity);
        if (entries.get(position).isFavorite()) {
            entries.get(position).setFavorite(false);
            if (entries.get(position).getType() == 7
                    || entries.get(position).getType() == 21
                    || entries.get(position).getType() == 22) {
                bookMarkDB.removeFavoriteLesson(entries.get(position));
            } else {
                bookMarkDB.removeFavoriteVideo(entries.get(position));
            }

            Toast.makeText(activity, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(position).setFavorite(true);
            if (entries.get(position).getType() == 7
                    || entries.get(position).getType() == 21
                    || entries.get(position).getType() == 22) {
                bookMarkDB.addLessonBookmark(entries.get(position));
            } else {
                bookMarkDB.addFavoriteVideo(entries.get(position));
            }
            Toast.makeText(activity, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateFavoriteUI(imageView, position);
    }

    private void queryProductDetails(GeneralEntry entry, TextView tvPrice) {
        // The product id comes from UtilPurchase.getSkuPack for the entry's type and is queried as
        // a one-time INAPP product.
        String sku = UtilPurchase.getSkuPack(entry.getType());
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // Without a client no query is made, and the price keeps its layout text.
        if (billingClient != null) {
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, (billingResult, productDetailsList) -> {
                        // On a non-OK response or an empty result nothing is written, so the
                        // layout price remains.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && !productDetailsList.isEmpty()) {
                            ProductDetails productDetails = productDetailsList.get(0);

                            // requireNonNull throws if the product has no one-time offer details.
                            String formatedPrice = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            if (!TextUtils.isEmpty(formatedPrice)) {
                                tvPrice.setText(formatedPrice);
                            } else {
                                // An empty formatted price falls back to the price that
                                // UtilPurchase.getPriceFromString returns for the type.
                                tvPrice.setText(UtilPurchase.getPriceFromString(activity, entry.getType()));
                            }
                        }
                    });
        }
    }


    /**
     * Lets the host activity run the actual purchase flow for a content type.
     */
    public interface OnClickItemListener {
        void onClickPurchase(int contentType);
    }

    /**
     * Looks up each child view once when the holder is created, so onBindViewHolder only sets
     * values and listeners.
     */
    public static class RecommendHolder extends RecyclerView.ViewHolder {
        View itemRecommend;
        TextView tvTitle, tvTime;
        ImageView imgRecommend, imgTranslate, imgFavorite, imgVideo;
        LinearLayout lnButton;
        ImageView imgLockRecommend;
        TextView tvUnlockAll;


        public RecommendHolder(View itemView) {
            super(itemView);

            itemRecommend = itemView.findViewById(R.id.item_recommend);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
            imgRecommend = itemView.findViewById(R.id.img_recommend);
            imgTranslate = itemView.findViewById(R.id.img_translate);
            imgFavorite = itemView.findViewById(R.id.img_favorite_video);
            imgVideo = itemView.findViewById(R.id.img_video);
            lnButton = itemView.findViewById(R.id.ln_button);
            imgLockRecommend = itemView.findViewById(R.id.img_lock_recommend);
            tvUnlockAll = itemView.findViewById(R.id.tv_unlock);
        }
    }
}
