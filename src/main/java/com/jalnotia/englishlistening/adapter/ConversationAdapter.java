/*
 * Feeds a list view with GeneralEntry rows. Entries of type 10 are drawn as Google native ads, and
 * every other entry is drawn as a conversation row with title, transcript, image and a background
 * picked by position. getView chooses the layout for each entry, and both branches share
 * setBackgroundCategory. The filter searches lstfilter on its worker thread, and publishResults
 * swaps the matching list into entries, which getCount, getItem, getView and the click handlers
 * all read. Clicking a row opens LessonsAllActivity with the entry at that position, and the
 * translate icon passes the entry's title to Util.translate.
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

import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.RecommendActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Locale;

public class ConversationAdapter extends BaseAdapter implements Filterable {

    Context mContext;
    /**
     * List currently shown. The count, item lookups, row drawing and click listeners all index
     * into it, and publishResults replaces it with each filter result.
     */
    ArrayList<GeneralEntry> entries = new ArrayList<>();
    public Resources res;
    LesssonFilter lessonfilter;
    /**
     * Source list the filter searches. Only the constructor and setData change it.
     */
    private ArrayList<GeneralEntry> lstfilter;
    /**
     * Built once and passed to every displayImage call. Loaded images are cached in memory and on
     * disk, and EXIF orientation is applied.
     */
    DisplayImageOptions optionsImage;

    public ConversationAdapter(Context context, ArrayList<GeneralEntry> entries) {
        this.lessonfilter = new LesssonFilter();
        this.optionsImage = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        this.mContext = context;
        this.entries = entries;
        // Both fields start as the same list. The filter always searches lstfilter, and
        // publishResults swaps a new list into entries, so each query runs over the full list
        // rather than the previous result.
        this.lstfilter = entries;
    }

    /**
     * Returns the live list, so after a filter has been published this is the filtered result, not
     * the full list given to the constructor.
     */
    public ArrayList<GeneralEntry> getData() {
        return this.entries;
    }

    public void setData(ArrayList<GeneralEntry> conversationEntries) {
        // Both fields take the new list, so the next filter call searches it.
        this.entries = conversationEntries;
        this.lstfilter = conversationEntries;
        // Redraws from the new list. Without this the view would keep the old count and could
        // index past the end of a shorter list.
        notifyDataSetChanged();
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
        // Row ids come from the entry's own getId, not from its position, so the same entry keeps
        // its id when filtering moves it.
        return entries.get(i).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GeneralEntry lesson = entries.get(position);
        // Type 10 entries carry a UnifiedNativeAd and get the ad layout. Every other type is drawn
        // as a content row.
        if (lesson.getType() != 10) {
            return initContent(convertView, lesson, position);
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new ad view is inflated on every call. ViewHolderAdmod must register the asset
            // views first, because populateNativeAdView reads them back through the ad view's
            // getters.
            View adView = inflater.inflate(R.layout.item_ad_unified, null);
            ViewHolderAdmod viewHolderAdmod = new ViewHolderAdmod(adView);
            populateNativeAdView(lesson.getUnifiedNativeAd(), viewHolderAdmod.getAdView());

            // The ad's bg_category image follows the same ten-step position cycle as content rows.
            ImageView bgCategory = adView.findViewById(R.id.bg_category);
            setBackgroundCategory(position, bgCategory);

            return adView;
        }
    }

    /**
     * Inflates a new item_conversation row on every call and does not reuse convertView, so
     * nothing set on an earlier row carries over. The holder is stored as the view's tag.
     */
    private View initContent(View convertView, final GeneralEntry lesson, final int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.item_conversation, null);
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

        // imageloader is a static field on RecommendActivity. While it is null, the lesson image keeps
        // whatever the inflated layout shows.
        if (RecommendActivity.imageloader != null) {
            RecommendActivity.imageloader.displayImage(lesson.getImageUrl(), holder.imgLesson, optionsImage);
        }
        /***
         *   Event
         */
        holder.lnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(mContext, LessonsAllActivity.class);
                intent.putExtra("EXTRA_LESSON_ENTRY", entries.get(position));
                mContext.startActivity(intent);
            }
        });
        holder.imgTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs mContext to be an Activity; an adapter built with another Context
                // throws ClassCastException on this click. The title and "en" are passed to
                // Util.translate.
                Util.translate((Activity) mContext, entries.get(position).getTitle(), "en");
            }
        });
        return v;
    }

    @Override
    public Filter getFilter() {
        // Returns the one filter instance made in the constructor, so every caller shares it.
        return lessonfilter;
    }

    /**
     * Holds the child views looked up in initContent and is attached to the row as its tag.
     */
    static class ViewHolder {
        TextView tvtitle, tvTranslate, tvDatePosted;
        ImageView imgLesson, imgFav, imgTranslate, imgDownloaded, imgtheme;
        LinearLayout lnCategory;
    }

    /**
     * Finds the native ad view and registers each asset subview with it, so the ads SDK knows
     * which view shows which asset. The constructor is private, so only the enclosing adapter can
     * build one.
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
     * Picks one of ten backgrounds from the position's last decimal digit, so the pattern repeats
     * every ten rows. For example, position 23 gives 3 and shows bg_img4, and position 19 gives 9,
     * falls to the last branch and shows bg_img10.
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
     * Copies the ad's text assets into the registered views, then handles optional assets the ad
     * may lack. A missing store or price is set to GONE and gives up its space, while missing
     * stars or advertiser are set to INVISIBLE and keep theirs. A missing icon leaves the icon
     * view as inflated.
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

    // implement lesson filter
    private class LesssonFilter extends Filter {
        /**
         * Runs on the Filter's worker thread. Each entry's title and transcript are joined with a
         * space and lowercased in the default locale, then searched for the lowercased query. For
         * example, "At the Airport" and "Check in" become "at the airport check in", which matches
         * "Airport CHECK" across the join. An empty query matches every entry.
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
            // publishResults reads only values and casts it back to an ArrayList, so values must
            // hold the list built here.
            lessonFilterResult.count = arrFiltered.size();
            lessonFilterResult.values = arrFiltered;
            return lessonFilterResult;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. Only entries is reassigned, so lstfilter still holds the full
            // list for the next query.
            entries = (ArrayList<GeneralEntry>) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
