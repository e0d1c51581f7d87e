/*
 * Shows a list of GeneralEntry lessons as RecyclerView rows, each with a title, image, favorite
 * star, downloaded icon and, for some entry types, a lock overlay. onBindViewHolder passes each
 * row to initContent, which sets the row's visuals and wires its click handlers. Those handlers
 * toggle bookmarks, start LessonsAllActivity with a copy of the list, or open a purchase dialog
 * for locked entries. The dialog loads its price through the BillingClient set on the adapter and
 * sends purchase clicks to the OnClickPurchaseConversationListener. Unlocking a lesson through a
 * rewarded ad marks the entry active and rebinds every row.
 */
package com.jalnotia.englishlistening.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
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
import com.android.billingclient.api.QueryProductDetailsParams;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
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

/**
 * Each row is built from the same layout, so the adapter returns one view type.
 */
public class LessonRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    /**
     * The adapter keeps this list by reference and reads entries from it on every bind and click,
     * so outside changes to it show up after the next notify call.
     */
    ArrayList<GeneralEntry> entries;
    public Resources res;
    OnClickPurchaseConversationListener onClickPurchaseConversationListener;
    int contentType;
    boolean noLimitedVersion;
    boolean isFavorite;
    /**
     * A value of zero or less means no cap on the row count.
     */
    int maxItemsView;
    /**
     * Rows after this position shift the position sent to LessonsAllActivity down by one.
     */
    int posLockEntry;
    BillingClient billingClient;

    public LessonRecyclerAdapter(Activity activity, ArrayList<GeneralEntry> entries, boolean noLimitedVersion, boolean isFavorite, int maxItemsView, int posLockEntry) {
        this.activity = activity;
        this.entries = entries;
        this.noLimitedVersion = noLimitedVersion;
        this.isFavorite = isFavorite;
        this.maxItemsView = maxItemsView;
        this.posLockEntry = posLockEntry;
    }

    /**
     * contentType is stored next to the listener, but the shown dialog sends the clicked entry's
     * type to onClickPurchase, not this value.
     */
    public void setOnClickPurchaseConversationListener(OnClickPurchaseConversationListener onClickPurchaseConversationListener, int contentType) {
        this.onClickPurchaseConversationListener = onClickPurchaseConversationListener;
        this.contentType = contentType;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * If this is never set, purchase dialogs still open but the price field keeps its layout text.
     */
    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public ArrayList<GeneralEntry> getData() {
        return entries;
    }

    /**
     * Only the reference is swapped; the caller has to call one of the notify methods for the rows
     * to change.
     */
    public void setData(ArrayList<GeneralEntry> data) {
        this.entries = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View convertView = LayoutInflater.from(activity).inflate(R.layout.item_lesson_basic_recycler, viewGroup, false);
        return new ViewHolder(convertView);
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row needs no further
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout lnCategory;
        TextView tvTitle;
        ImageView imgLesson, imgFav, imgDownloaded, imgTranslate;
        ImageView imgTheme;
        ImageView imgLockItem;
        TextView tvUnlockAll;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            lnCategory = itemView.findViewById(R.id.item_general);
            tvTitle = itemView.findViewById(R.id.tv_title);
            imgLesson = itemView.findViewById(R.id.img_lesson);
            imgFav = itemView.findViewById(R.id.img_fav);
            imgDownloaded = itemView.findViewById(R.id.img_downloaded);
            imgTranslate = itemView.findViewById(R.id.img_translate);
            imgTheme = itemView.findViewById(R.id.imgtheme);
            imgLockItem = itemView.findViewById(R.id.img_lock_item);
            tvUnlockAll = itemView.findViewById(R.id.tv_unlock);
        }
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        initContent((ViewHolder) holder, entries.get(position), position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // A positive maxItemsView caps the row count at the list size.
        if (maxItemsView > 0) return Math.min(maxItemsView, entries.size());
        // With no cap, for example maxItemsView 0 and 20 entries, all 20 rows are shown; with a
        // cap of 5, only 5 are shown.
        return entries.size();
    }

    private void initContent(ViewHolder holder, GeneralEntry entry, int position) {
        // Conversation types 11 to 13 get the frames in reverse order, so they look different from
        // other lists.
        switch (entry.getType()) {
            case 11:
            case 12:
            case 13:
                setBackgroundCategory2(position, holder.imgTheme);
                break;
            default:
                setBackgroundCategory(position, holder.imgTheme);
                break;
        }

        holder.tvTitle.setText(entry.getTitle());
        // Both the star tint and the download icon are set in both states, because a recycled row
        // would otherwise keep the previous entry's look.
        updateFavoriteUI(holder.imgFav, position);

        if (entries.get(position).isDownloaded()) {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_on);
        } else {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_off);
        }

        Glide.with(holder.imgLesson).load(entry.getImageUrl()).into(holder.imgLesson);

        // The lambda captures the position from bind time, and addFavorite reads the entry again
        // at that index.
        holder.imgFav.setOnClickListener(v -> addFavorite(holder.imgFav, position));

        // The lock is hidden for pro users, in the favorites list, or when the entry was unlocked
        // by an ad; otherwise only types 1 and 11 to 13 decide it, and other types leave the lock
        // views as they are.
        if (UtilPurchase.isProActive(activity) || isFavorite || entry.isActiveByAds(activity)) {
            holder.imgLockItem.setVisibility(View.GONE);
            holder.tvUnlockAll.setVisibility(View.GONE);
        } else {
            switch (entry.getType()) {
                case 1:
                    handleConversationLock(holder, position, entry);
                    break;

                case 11:
                case 12:
                case 13:
                    handleConversationLock(holder, position, entry);
                    break;
            }
        }

        holder.lnCategory.setOnClickListener(v -> {
            ArrayList<GeneralEntry> mData = new ArrayList<>(entries); // copy so the adapter's list is not modified
            // An entry that is neither bought nor unlocked by an ad opens only if it lies at
            // position 13 or earlier and is not marked locked; in that case the first locked entry
            // is removed from the copy so the next screen skips it.
            if (!entry.isActive(activity) && !entry.isActiveByAds(activity)) {
                if (position > 13 || entry.isVisibleLock()) {    // locked entry: offer the purchase instead of opening it
                    showBuyPackageDialog(entry);
                    return;
                } else {
                    for (GeneralEntry generalEntry : entries) {
                        if (generalEntry.isVisibleLock()) {
                            mData.remove(generalEntry);
                            break;
                        }
                    }
                }
            }

            // For example, with posLockEntry 3, tapping row 5 sends 4, while rows 0 to 3 keep
            // their own index.
            int pos = position > posLockEntry ? position - 1 : position; // entry position for the intent, shifted because the lock entry was removed above

            Intent intent = new Intent(activity, LessonsAllActivity.class);
            // The list travels as a Serializable extra, so every GeneralEntry in it must be
            // serializable at runtime.
            intent.putExtra("EXTRA_ENTRY_LIST", mData);
            intent.putExtra("EXTRA_POSITION_ENTRY", pos);
            activity.startActivity(intent);
        });

        // The last argument is the language code "en", passed with the entry's type and title.
        holder.imgTranslate.setOnClickListener(v -> Util.translate(activity, entry.getType(), entry.getTitle(), "en"));
    }

    /**
     * A bought pack for the entry's type hides the lock at every position; without it, rows after
     * position 13 or marked locked show the lock icon and the unlock label, and both open the same
     * purchase dialog.
     */
    private void handleConversationLock(ViewHolder holder, int position, GeneralEntry entry) {
        if (UtilPurchase.isActivePack(activity, entry.getType())) {
            holder.imgLockItem.setVisibility(View.GONE);
            holder.tvUnlockAll.setVisibility(View.GONE);
        } else {
            if (position > 13 || entries.get(position).isVisibleLock()) {    // entries after position 13 or marked locked show the lock
                holder.imgLockItem.setVisibility(View.VISIBLE);
                holder.tvUnlockAll.setVisibility(View.VISIBLE);

                holder.imgLockItem.setOnClickListener(v -> showBuyPackageDialog(entry));

                holder.tvUnlockAll.setOnClickListener(v -> showBuyPackageDialog(entry));
            } else {
                holder.imgLockItem.setVisibility(View.GONE);
                holder.tvUnlockAll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips the favorite flag in memory and in the bookmark database, shows a toast, and repaints
     * only this row's star instead of rebinding the list.
     */
    private void addFavorite(ImageView imgFav, int position) {
        BookMarkDB dbBookmark = new BookMarkDB(activity);
        if (entries.get(position).isFavorite()) {
            entries.get(position).setFavorite(false);
            dbBookmark.removeFavoriteLesson(entries.get(position));
            Toast.makeText(activity, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(position).setFavorite(true);

            dbBookmark.addLessonBookmark(entries.get(position));

            Toast.makeText(activity, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateFavoriteUI(imgFav, position);
    }

    /**
     * A favorite star is tinted amber and all others white, which also clears a tint left on a
     * recycled row.
     */
    private void updateFavoriteUI(ImageView imgFav, int position) {
        if (entries.get(position).isFavorite())
            imgFav.setColorFilter(activity.getColor(R.color.amber_500));
        else
            imgFav.setColorFilter(Color.WHITE);
    }

    /**
     * Type 7 entries load a remote image built from the entry id; other types cycle through eight
     * frames by position, so position 10 gives 10 % 8 = 2 and frame_youtube3.
     */
    private void setBackgroundCategory(int position, ImageView img) {
        if (entries.get(position).getType() == 7) {
            Glide.with(img).load("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i" + entries.get(position).getId() + ".png").into(img);
        } else {
            switch (position % 8) {
                case 0:
                    img.setImageResource(R.drawable.frame_youtube1);
                    break;

                case 1:
                    img.setImageResource(R.drawable.frame_youtube2);
                    break;
                case 2:
                    img.setImageResource(R.drawable.frame_youtube3);
                    break;
                case 3:
                    img.setImageResource(R.drawable.frame_youtube4);
                    break;
                case 4:
                    img.setImageResource(R.drawable.frame_youtube5);
                    break;
                case 5:
                    img.setImageResource(R.drawable.frame_youtube6);
                    break;
                case 6:
                    img.setImageResource(R.drawable.frame_youtube7);
                    break;
                default:
                    img.setImageResource(R.drawable.frame_youtube8);
                    break;
            }
        }
    }

    /**
     * Uses the same cycle as setBackgroundCategory in reverse, so position 10 gives 2 and
     * frame_youtube6 here.
     */
    private void setBackgroundCategory2(int position, ImageView img) {
        if (entries.get(position).getType() == 7) {
            Glide.with(img).load("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i" + entries.get(position).getId() + ".png").into(img);
        } else {
            switch (position % 8) {
                case 0:
                    img.setImageResource(R.drawable.frame_youtube8);
                    break;

                case 1:
                    img.setImageResource(R.drawable.frame_youtube7);
                    break;
                case 2:
                    img.setImageResource(R.drawable.frame_youtube6);
                    break;
                case 3:
                    img.setImageResource(R.drawable.frame_youtube5);
                    break;
                case 4:
                    img.setImageResource(R.drawable.frame_youtube4);
                    break;
                case 5:
                    img.setImageResource(R.drawable.frame_youtube3);
                    break;
                case 6:
                    img.setImageResource(R.drawable.frame_youtube2);
                    break;
                default:
                    img.setImageResource(R.drawable.frame_youtube1);
                    break;
            }
        }
    }

    /**
     * The dialog is 90 percent of the screen width, and its window background is transparent so
     * only the layout's own background shows.
     */
    private void showBuyPackageDialog(GeneralEntry entry) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_buy_package_reward);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout((int) (UtilFunction.getScreenWidth(activity, 0.9)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = dialog.findViewById(R.id.tv_title),
                tvDes = dialog.findViewById(R.id.tv_description);
        TextView tvBuy = dialog.findViewById(R.id.btn_buy),
                tvCancel = dialog.findViewById(R.id.btn_cancel),
                tvPro = dialog.findViewById(R.id.btn_pro),
                tvWatchAds = dialog.findViewById(R.id.btn_watch_ads);
        // The price arrives later through the billing callback, so the dialog can show before
        // tv_price is filled in.
        queryProductDetails(entry, dialog.findViewById(R.id.tv_price));

        // The title and description follow the type of the first entry in the list, not the
        // clicked entry, so the list must not be empty when the dialog opens.
        if (entries.get(0).getType() == 11) {
            tvTitle.setText(activity.getString(R.string.buy_conversation_1));
            tvDes.setText(activity.getString(R.string.unlock_and_remove_ads_in_conversation_1));
        } else if (entries.get(0).getType() == 12) {
            tvTitle.setText(activity.getString(R.string.buy_conversation_2));
            tvDes.setText(activity.getString(R.string.unlock_and_remove_ads_in_conversation_2));
        } else if (entries.get(0).getType() == 13) {
            tvTitle.setText(activity.getString(R.string.buy_conversation_3));
            tvDes.setText(activity.getString(R.string.unlock_and_remove_ads_in_conversation_3));
        } else if (entries.get(0).getType() == 1) {
            tvTitle.setText(activity.getString(R.string.buy_basic_grammar_pack));
            tvDes.setText(activity.getString(R.string.unlock_and_remove_ads_in_basic_grammar));
        }

        tvBuy.setOnClickListener(view -> {
            // The listener must be set through setOnClickPurchaseConversationListener first; a
            // null listener throws NullPointerException when Buy is tapped.
            onClickPurchaseConversationListener.onClickPurchase(entry.getType());
            dialog.dismiss();
        });
        tvCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        tvPro.setOnClickListener(view -> {
            Intent intent = new Intent(activity, RemoveAdsActivity.class);
            activity.startActivity(intent);
            dialog.dismiss();
        });

        tvWatchAds.setOnClickListener(view -> {
            // A rewarded ad is offered only when the host is HomeActivity; the dialog closes in
            // every case, even when no ad is shown.
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).showRewardedAd(() -> {
                    // The reward callback stores the unlock, clears the entry's lock flag, and
                    // rebinds all rows, so every row that depends on this entry updates.
                    ReferenceControl.setActiveLesson(activity, entry, true);
                    entry.setVisibleLock(false);
                    notifyDataSetChanged();
                });
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Builds a one-product in-app query from the SKU that UtilPurchase.getSkuPack returns for the
     * entry type; a failed or empty result leaves the price text unchanged.
     */
    private void queryProductDetails(@NonNull GeneralEntry entry, TextView tvPrice) {
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(UtilPurchase.getSkuPack(entry.getType()))
                .setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        if (billingClient != null)
            billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                //get price
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && !productDetailsList.isEmpty()) {
                    // requireNonNull throws if the product has no one-time purchase offer; an
                    // empty formatted price falls back to UtilPurchase.getPriceFromString.
                    String price = Objects.requireNonNull(productDetailsList.get(0)
                            .getOneTimePurchaseOfferDetails()).getFormattedPrice();
                    if (!TextUtils.isEmpty(price))
                        tvPrice.setText(price);
                    else
                        tvPrice.setText(UtilPurchase.getPriceFromString(activity, entry.getType()));
                }
            });
    }

    /**
     * Implemented by the host to start a purchase; it receives the type of the entry whose dialog
     * was tapped.
     */
    public interface OnClickPurchaseConversationListener {
        void onClickPurchase(int contentType);
    }

}
