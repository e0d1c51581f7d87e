/*
 * Turns a list of GeneralEntry items into rows for an AdapterView. Entries whose type is 10 become
 * Google Mobile Ads native ad rows. Every other entry becomes a lesson row with a title, a
 * Glide-loaded thumbnail and a click that opens LessonActivity with that entry. getView inflates a
 * new row on every call and does not reuse convertView, so no view state carries over between
 * positions. setData only swaps the list reference without notifying, so the caller must refresh
 * the list afterwards.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalnotia.englishlistening.LessonActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Objects;

public class LessonAdapter_ extends BaseAdapter{

    /**
     * Base folder for lesson thumbnails; getImage appends a bare file name to it, so it must end
     * with a slash.
     */
    private static final String PATH_IMAGE = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/image/";

    /**
     * Kept as an Activity so the row click can call startActivity without adding a new-task flag.
     */
    Activity mContext ;

    /**
     * Backing list for getCount, getItem, getItemId and getView, so an adapter position is an
     * index into it.
     */
    ArrayList<GeneralEntry> entries ;

    public LessonAdapter_(Activity mContext, ArrayList<GeneralEntry> entries) {
        this.mContext = mContext;
        this.entries = entries;
    }

    public void setData(ArrayList<GeneralEntry> entries){
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the entry's own id, not from its position.
        return entries.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        GeneralEntry entry = entries.get(i);
        View rowView = null ;

        // Type 10 marks an ad slot; its NativeAd comes from the entry itself, and all other types
        // fall to the lesson layout.
        if(entry.getType() == 10){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_recommend_ad_unified, null);
            // The holder must register every asset view on the NativeAdView first, because
            // populateNativeAdView reads them back through the getters and requireNonNull throws
            // on any that were not set.
            ViewHolderAdmod holder = new ViewHolderAdmod(rowView);
            populateNativeAdView(entry.getUnifiedNativeAd(), holder.getAdView());
        }else {
            rowView = initContent(entry);
        }

        return rowView ;
    }

    /**
     * Views of one item_lesson row, looked up once in initContent and attached to the row as its
     * tag.
     */
    static class ViewHolder{
        LinearLayout itemRecommend ;
        ImageView imgTranslate ;
        ImageView imgVideo ;
        ImageView imgFavorite ;
        TextView tvTitle ;
        TextView tvTime ;
        ImageView imgRecommend ;
        LinearLayout lnButton ;
        LinearLayout lnItem ;
    }

    private View initContent(GeneralEntry entry) {
        View view = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.item_lesson, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemRecommend = view.findViewById(R.id.item_recommend);
        viewHolder.tvTitle = view.findViewById(R.id.tv_title);
        viewHolder.tvTime = view.findViewById(R.id.tv_time);
        viewHolder.imgRecommend = view.findViewById(R.id.img_recommend);
        viewHolder.imgTranslate = view.findViewById(R.id.img_translate);
        viewHolder.imgFavorite = view.findViewById(R.id.img_favorite_video);
        viewHolder.imgVideo = view.findViewById(R.id.img_video);
        viewHolder.lnButton = view.findViewById(R.id.ln_button);
        viewHolder.lnItem = view.findViewById(R.id.ln_item);

        view.setTag(viewHolder);

        // TextUtils.isEmpty treats null and "" alike, so the button strip appears only for entries
        // with a non-empty video id.
        if(TextUtils.isEmpty(entry.getVideoId())){
            viewHolder.lnButton.setVisibility(View.GONE);
        }else {
            viewHolder.lnButton.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(entry.getTitle())){
            viewHolder.tvTitle.setVisibility(View.GONE);
        }else {
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setText(entry.getTitle());
        }

        // Picks the thumbnail name: with no image topic the entry id is used with suffix "_1", so
        // id 42 gives "42_1.png"; a topic "abc" gives "abc_0.png".
        if(TextUtils.isEmpty(entry.getImageTopic())){
            getImage(viewHolder, entry.getId() + "_1.png");
        }else {
            getImage(viewHolder, entry.getImageTopic()+ "_0.png");
        }

        // The lambda captures this row's entry, so a click always opens the lesson the row was
        // built for; putExtra needs GeneralEntry to be Serializable or Parcelable.
        viewHolder.lnItem.setOnClickListener(view1 -> {
            Intent intent = new Intent(mContext, LessonActivity.class);
            intent.putExtra("EXTRA_LESSON", entry);
            mContext.startActivity(intent);
        });

        return view;
    }

    /*
    * Load ảnh về
    *
    * @String position : tên file ảnh của bài học
    * */
    private void getImage(ViewHolder viewHolder, String position) {
        // Glide binds the request to the image view's lifecycle and shows the placeholder drawable
        // until the file arrives or the load fails.
        Glide.with(viewHolder.imgRecommend)
                .load(PATH_IMAGE + position)
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.imgRecommend);
    }

    /**
     * Headline, body and call to action are written without null checks on the ad side. Store,
     * price and advertiser are hidden with GONE when absent, while a missing star rating uses
     * INVISIBLE so the rating bar keeps its space. A null icon leaves the icon view untouched.
     * setNativeAd is called last so the ad is attached to views that already hold its content.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // Some assets aren't guaranteed, however, and should be checked
        // for null before displaying them.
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
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView()))
                    .setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Wires the asset views of item_recommend_ad_unified into its NativeAdView; the private
     * constructor means only the enclosing adapter creates one.
     */
    public static class ViewHolderAdmod {

        /**
         * The native ad view that is being held.
         */
        private final NativeAdView adView;

        private ViewHolderAdmod(View view) {
            // R.id.ad_view must be a NativeAdView in the ad layout, and every lookup below
            // searches inside it.
            adView = view.findViewById(R.id.ad_view);

            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

            // Each asset view has to be registered with the NativeAdView so the ad library can tie
            // clicks and impressions to the right view.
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
}
