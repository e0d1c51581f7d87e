/*
 * Feeds a list view with GeneralEntry lessons. Type 10 entries are drawn as Google native ads, and
 * the others as lesson rows showing title, transcript, image, download state, a favorite icon and
 * a background chosen by position. Rows read entries by position both when drawn and when clicked,
 * and the filter replaces entries with matches taken from lstfilter, so every position lookup
 * follows the current filtered list. Tapping the favorite icon flips the entry's flag, stores or
 * removes it through BookMarkDB and redraws that icon. Tapping the row opens LessonDetailActivity,
 * and setPosReminder picks a position whose title is drawn in red.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotia.englishlistening.RecommendActivity;
import com.jalnotia.englishlistening.LessonDetailActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

public class LessonBasicAdapter extends BaseAdapter implements Filterable {

    Context mContext;
    /**
     * List currently shown. getCount, getItem, getView, the click listeners and addFavorite all
     * index into it, and each filter result replaces it.
     */
    ArrayList<GeneralEntry> entries = new ArrayList<>();
    public Resources res;
    /**
     * Position whose title is drawn red. The value -1 matches no row, because list positions start
     * at 0. It indexes the current entries, so after filtering it marks whichever entry now sits
     * at that index.
     */
    int posReminder = -1;
    LesssonFilter lessonfilter;
    /**
     * Full list the filter searches. Only the constructor and setData change it.
     */
    private ArrayList<GeneralEntry> lstfilter;
    /**
     * Built once for every displayImage call: images are cached in memory and on disk, and EXIF
     * orientation is applied.
     */
    DisplayImageOptions optionsImage;

    public LessonBasicAdapter(Context context, ArrayList<GeneralEntry> entries) {
        this.lessonfilter = new LesssonFilter();
        this.optionsImage = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        this.mContext = context;
        this.entries = entries;
        // Both fields start as the same list. The filter reads lstfilter and publishResults
        // assigns a new list to entries, so every query searches the full list, not the last
        // result.
        this.lstfilter = entries;
    }

    /**
     * Returns the live list, which is the filtered result once a filter has been published.
     */
    public ArrayList<GeneralEntry> getData() {
        return this.entries;
    }

    public void setData(ArrayList<GeneralEntry> generalEntries) {
        // Replaces both entries and lstfilter, so the next filter call searches the new list.
        this.entries = generalEntries;
        // No notifyDataSetChanged is sent here, so rows on screen keep showing the old list until
        // a later redraw or filter publish.
        this.lstfilter = generalEntries;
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
    public long getItemId(int i) {
        // Row ids come from the entry's getId, not from its position.
        return entries.get(i).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GeneralEntry lesson = entries.get(position);
        // Type 10 entries carry a UnifiedNativeAd and use the ad layout. All other types become
        // lesson rows.
        if (lesson.getType() != 10) {
            return initContent(convertView, lesson, position);
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The ad view is inflated on every call, and ViewHolderAdmod registers its asset views
            // before populateNativeAdView reads them back through the getters.
            View adView = inflater.inflate(R.layout.item_ad_unified, null);
            LessonBasicAdapter.ViewHolderAdmod viewHolderAdmod = new LessonBasicAdapter.ViewHolderAdmod(adView);
            populateNativeAdView(lesson.getUnifiedNativeAd(), viewHolderAdmod.getAdView());

            ImageView bgCategory = adView.findViewById(R.id.bg_category);
            // Ad rows share the same ten-step background cycle as lesson rows.
            setBackgroundCategory(position, bgCategory);

            return adView;
        }
    }

    /**
     * Inflates a new item_lesson_basic row on every call without reusing convertView. Every branch
     * below still sets its own color and icon, so each row's look depends only on its entry and
     * position.
     */
    private View initContent(View convertView, final GeneralEntry lesson, final int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.item_lesson_basic, null);
        final ViewHolder holder = new ViewHolder();
        holder.lnCategory = v.findViewById(R.id.item_general);
        holder.tvtitle = v.findViewById(R.id.title);
        holder.tvTranslate = v.findViewById(R.id.tv_translate);
        holder.imgLesson = v.findViewById(R.id.img_lesson);
        holder.tvDatePosted = v.findViewById(R.id.tv_date_posted);
        holder.imgFav = v.findViewById(R.id.img_fav);
        holder.imgDownloaded = v.findViewById(R.id.img_downloaded);
        holder.imgTranslate = v.findViewById(R.id.img_translate);
        holder.imgtheme = v.findViewById(R.id.imgtheme);
        v.setTag(holder);

        setBackgroundCategory(position, holder.imgtheme);
        holder.tvtitle.setText(lesson.getTitle());
        holder.tvTranslate.setText(lesson.getTranscript());
        // Draws the favorite icon from the entry's current flag. addFavorite calls the same method
        // after a toggle.
        updateRemindUI(holder.imgFav, position);

        // Each branch sets a color, so only the posReminder row is red and every other row is
        // grey. For example, with posReminder 4 only position 4 turns red.
        if (position == posReminder) {
            holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.text_red_500_color));
        }else{
            holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.text_grey_800_color));
        }

        // hiện status downloaded
        if (entries.get(position).isDownloaded()) {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_on);
        } else {
            holder.imgDownloaded.setImageResource(R.drawable.ic_downloaded_off);
        }
        // The lesson image is loaded only once the static loader on RecommendActivity exists.
        // Until then the layout's own image stays.
        if (RecommendActivity.imageloader != null) {
            RecommendActivity.imageloader.displayImage(lesson.getImageUrl(), holder.imgLesson, optionsImage);
        }
        /***
         *   Event
         */
        holder.imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addFavorite(holder.imgFav, position);
            }
        });
        // Click shows lesson detail.
        holder.lnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(mContext, LessonDetailActivity.class);
                intent.putExtra("EXTRA_LESSON_ENTRY", entries.get(position));
                mContext.startActivity(intent);
            }
        });
        // Translate
        holder.imgTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs mContext to be an Activity, or this click throws
                // ClassCastException. The title and "en" are passed to Util.translate.
                Util.translate((Activity) mContext, entries.get(position).getTitle(), "en");
            }
        });
        return v;
    }

    /**
     * Toggles the entry's favorite flag in memory, then mirrors the change in BookMarkDB. It
     * removes the lesson when the flag was on and adds it when it was off, shows the matching
     * toast and redraws the icon. A new BookMarkDB is created on each click. The flag changes
     * before the icon is redrawn, so updateRemindUI shows the new state without a full list
     * refresh.
     */
    private void addFavorite(ImageView imgFavorite, int pos) {
        BookMarkDB bookMarkDB = new BookMarkDB(mContext);
        if (entries.get(pos).isFavorite()) {
            entries.get(pos).setFavorite(false);
            bookMarkDB.removeFavoriteLesson(entries.get(pos));
            Toast.makeText(mContext, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(pos).setFavorite(true);
            bookMarkDB.addLessonBookmark(entries.get(pos));
            Toast.makeText(mContext, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateRemindUI(imgFavorite, pos);
    }

    /**
     * Picks the on or off drawable from the entry's favorite flag at that position in the current
     * entries.
     */
    private void updateRemindUI(ImageView imgFavorite, int position) {
        if (entries.get(position).isFavorite()) {
            imgFavorite.setImageResource(R.drawable.ic_favorate_on);
        } else {
            imgFavorite.setImageResource(R.drawable.ic_favorate_off);
        }
    }

    @Override
    public Filter getFilter() {
        // Returns the single filter made in the constructor, which every caller shares.
        return lessonfilter;
    }

    /**
     * Child views looked up in initContent, attached to the row as its tag.
     */
    static class ViewHolder {
        TextView tvtitle, tvTranslate, tvDatePosted;
        ImageView imgLesson, imgFav, imgTranslate, imgDownloaded, imgtheme;
        LinearLayout lnCategory;
    }

    /**
     * Registers each asset subview with the native ad view so the ads SDK can tie assets to views.
     * Its private constructor can still be called by the enclosing adapter.
     */
    static public class ViewHolderAdmod {
        private UnifiedNativeAdView adView;

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        private ViewHolderAdmod(View view) {
            adView = view.findViewById(R.id.ad_view);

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
    }

    /**
     * Chooses a background from the position's last digit, so ten drawables repeat in order. For
     * example, position 17 gives 7 and shows bg_img8, and position 40 gives 0 and shows bg_img1.
     */
    private void setBackgroundCategory(int pos, ImageView bg) {
        int p = pos % 10;
        if (p == 0) {
            bg.setImageResource(R.drawable.bg_img1);
        } else if (p == 1) {
            bg.setImageResource(R.drawable.bg_img2);
        } else if (p == 2) {
            bg.setImageResource(R.drawable.bg_img3);
        } else if (p == 3) {
            bg.setImageResource(R.drawable.bg_img4);
        } else if (p == 4) {
            bg.setImageResource(R.drawable.bg_img5);
        } else if (p == 5) {
            bg.setImageResource(R.drawable.bg_img6);
        } else if (p == 6) {
            bg.setImageResource(R.drawable.bg_img7);
        } else if (p == 7) {
            bg.setImageResource(R.drawable.bg_img8);
        } else if (p == 8) {
            bg.setImageResource(R.drawable.bg_img9);
        } else {
            bg.setImageResource(R.drawable.bg_img10);
        }
    }

    /**
     * Fills the ad's text assets, then handles optional ones the ad may lack. A missing store or
     * price is set to GONE and its space collapses, while missing stars or advertiser are set to
     * INVISIBLE and keep their space. A missing icon leaves the icon view as inflated.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Stores the highlighted position without calling notifyDataSetChanged, so the red title
     * appears on rows drawn after this call.
     */
    public void setPosReminder(int posReminder) {
        this.posReminder = posReminder;
    }

    // implement lesson filter
    private class LesssonFilter extends Filter {
        /**
         * Runs on the Filter's worker thread. Title and transcript are joined with a space,
         * lowercased in the default locale and searched for the lowercased query. For example,
         * "Greetings" with "Hello there" becomes "greetings hello there", which matches "HELLO".
         * An empty query keeps every entry.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterResult = constraint.toString().toLowerCase(Locale.getDefault());
            // create a new filter result
            FilterResults lessonFilterResult = new FilterResults();
            ArrayList<GeneralEntry> arrFiltered = new ArrayList<>();
            for (int i = 0; i < lstfilter.size(); i++) {
                final GeneralEntry item = lstfilter.get(i);
                // calculate value to filter by
                String title = item.getTitle() + " " + item.getTranscript();
                title = title.toLowerCase(Locale.getDefault());
                if (title.contains(filterResult)) {
                    arrFiltered.add(item);
                }
            }
            // publishResults uses only values, casting it back to an ArrayList, so it must hold
            // the list built above.
            lessonFilterResult.count = arrFiltered.size();
            lessonFilterResult.values = arrFiltered;
            return lessonFilterResult;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. Only entries is replaced, so lstfilter keeps the full list
            // and posReminder now refers to positions in the filtered list.
            entries = (ArrayList<GeneralEntry>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
