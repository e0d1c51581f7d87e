/*
 * Shows search results as list rows and lets the user filter them by title. Each row is built from
 * a GeneralEntry: the entry's numeric type decides which images are loaded and which screen a tap
 * opens, and the entry is passed to that screen as an intent extra. Two lists are kept. lstfilter
 * is the source that filtering always reads, while entries is what the adapter displays, and the
 * filter's publishResults swaps it out. Image loading goes through Glide, and network state is
 * checked at tap time to choose between offline and video screens.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotia.englishlistening.CommunicationActivity;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.OfflineLessonActivity;
import com.jalnotia.englishlistening.OfflineRecommendActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Backs a list view from the entries field, so count, items and ids all follow whichever list the
 * filter last published.
 */
public class SearchAdapter extends BaseAdapter implements Filterable {
    /**
     * Holds the row's child views; initContent fills it and stores it as the row's tag.
     */
    static class ViewHolder{
        ImageView imgOffline,imgTranslate,imgLesson,imgtheme;
        TextView tvtitle,tvTime;
        LinearLayout lnCategory;
    }
    public Resources res;
    ArrayList<GeneralEntry> entries;
    Context mContext;
    LesssonFilter lessonfilter;
    /**
     * Unfiltered source for the filter; the constructor sets it and nothing shown here reassigns
     * it.
     */
    private ArrayList<GeneralEntry> lstfilter;
    /**
     * entries and lstfilter start as the same list object, so before any filtering the adapter
     * shows the full source.
     */
    public SearchAdapter(Context context, ArrayList<GeneralEntry> entries) {
        lessonfilter = new LesssonFilter();
        mContext = context;
        this.entries = entries;
        lstfilter = entries;
    }
    public ArrayList<GeneralEntry> getData(){
        return entries;
    }
    /**
     * Replaces only the displayed list and does not notify the view; later filtering still reads
     * the list given to the constructor.
     */
    public void setData(ArrayList<GeneralEntry> entries) {
        this.entries = entries;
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
        // Uses the entry's own id, so rows are identified by data rather than by position.
        return entries.get(position).getId();
    }

    @Override
    public View getView(int position, View layout, ViewGroup parent) {
        // Builds the row from the entry at this position in the currently displayed list.
        GeneralEntry mTempValues = entries.get(position);
        int type = mTempValues.getType();
        return initContent(layout,mTempValues,position);
    }

    /**
     * The same drawable serves as placeholder while loading and as the fallback when the URL
     * fails.
     */
    private void loadImage(ImageView imageView, String url){
        Glide.with(imageView).load(url).placeholder(R.drawable.frame_youtube).error(R.drawable.frame_youtube).into(imageView);
    }
    private View initContent(View layout,GeneralEntry mTempValues,int position){
        //initialize with values by inflater
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call with no parent, so the layout's root layout parameters
        // are not applied.
        layout = inflater.inflate(R.layout.item_search, null);
        ViewHolder holder = new ViewHolder();
        holder.lnCategory = layout.findViewById(R.id.item_search);
        holder.tvtitle = layout.findViewById(R.id.tv_title);
        holder.tvTime = layout.findViewById(R.id.tv_time);
        holder.imgLesson = layout.findViewById(R.id.img_lesson);
        holder.imgOffline = layout.findViewById(R.id.img_listen_offline);
        holder.imgTranslate = layout.findViewById(R.id.img_translate);
        holder.imgtheme = layout.findViewById(R.id.img_theme);
        layout.setTag(holder);
        holder.tvtitle.setText(mTempValues.getTitle());
        String time = mTempValues.getTime();
        // Hides the time field for null or empty time so it takes no space in the row.
        if(TextUtils.isEmpty(time)){
            holder.tvTime.setVisibility(View.GONE);
        }else {
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText(time);
        }
        // Loads a default theme thumbnail keyed by video id; types 7, 20, 21 and 22 then load a
        // second URL into the same view, keyed by entry id instead.
        String url = String.format("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/%s.png",mTempValues.getVideoId());
        loadImage(holder.imgtheme,url);
        // Types 1, 3, 8, 17, 18 and 19 hide the lesson image, and the default case shows it from
        // getImageUrl; types 7, 20, 21 and 22 leave its visibility as the layout defines it.
        switch (mTempValues.getType()){
            case 1:
            case 3:
                holder.imgLesson.setVisibility(View.GONE);
                break;
            case 7:
                // With id 42 the formatted path ends in i42.png; types 20, 22 and 21 build their
                // file names from the id in the same way.
                url = String.format("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/interesting/image/i%s.png",String.valueOf(mTempValues.getId()));
                loadImage(holder.imgtheme,url);
                break;
            case 20:
                url = String.format("http://203.0.113.10/learningenglishcommunicationanufgr/image/topic/%s.png",String.valueOf(mTempValues.getId()));
                loadImage(holder.imgtheme,url);
                break;
            case 8:
            case 17:
            case 18:
            case 19:
                holder.imgLesson.setVisibility(View.GONE);
                break;
            case 22:
                url =String.format("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/pronunciation/image/%s.png",String.valueOf(mTempValues.getId()));
                loadImage(holder.imgtheme,url);
                break;
            case 21:
                url = String.format("http://203.0.113.10/generalgkfgkhjfkfkjgkfjgkgjkeiei/youtubethumbnail/q%s.png",String.valueOf(mTempValues.getId()));
                loadImage(holder.imgtheme,url);
                break;
            default:
                holder.imgLesson.setVisibility(View.VISIBLE);
                loadImage(holder.imgLesson,mTempValues.getImageUrl());
                break;
        }
        // Offline icon routing: type 20 sends the entry under EXTRA_CATEGORY_ENTRY, and every
        // other type sends it under EXTRA_LESSON_ENTRY.
        holder.imgOffline.setOnClickListener(v -> {
            Intent intent;
            switch (mTempValues.getType()){
                case 20:
                    intent = new Intent(mContext, CommunicationActivity.class);
                    intent.putExtra("EXTRA_CATEGORY_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                case 3:
                case 8:
                case 17:
                case 18:
                case 19:
                    intent = new Intent(mContext, OfflineRecommendActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                case 7:
                case 11:
                case 12:
                case 13:
                case 21:
                case 22:
                    intent = new Intent(mContext, OfflineLessonActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                default:
                    intent = new Intent(mContext, LessonsAllActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
            }
        });
        // Row tap routes like the offline icon, except that types 3, 8, 17, 18 and 19 and the
        // default types open the video screen when online.
        holder.lnCategory.setOnClickListener(v -> {
            // This initial intent is replaced in every branch below, so it only gives the variable
            // a value.
            Intent intent = new Intent(mContext, OfflineRecommendActivity.class);
            switch (mTempValues.getType()){
                case 20:
                    intent = new Intent(mContext, CommunicationActivity.class);
                    intent.putExtra("EXTRA_CATEGORY_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                case 3:
                case 8:
                case 17:
                case 18:
                case 19:
                    intent = new Intent(mContext, OfflineRecommendActivity.class);
                    // play the video instead when a connection is available
                    if(UtilFunction.isOnline(mContext)){
                        intent = new Intent(mContext, VideoRecommendActivity.class);
                    }
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                case 7:
                case 11:
                case 12:
                case 13:
                case 21:
                case 22:
                    intent = new Intent(mContext, OfflineLessonActivity.class);
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
                default:
                    intent = new Intent(mContext, LessonsAllActivity.class);
                    // The video screen needs both a connection and a non-empty video id;
                    // getVideoId must not return null here.
                    if(UtilFunction.isOnline(mContext) && !mTempValues.getVideoId().isEmpty()){
                        intent = new Intent(mContext, VideoRecommendActivity.class);
                    }
                    intent.putExtra("EXTRA_LESSON_ENTRY", mTempValues);
                    mContext.startActivity(intent);
                    break;
            }
        });
        // Requires the adapter's context to be an Activity, since the cast fails otherwise. The
        // title is read from the displayed list when the tap happens, not from the entry captured
        // for this row.
        holder.imgTranslate.setOnClickListener(view -> Util.translate((Activity) mContext,entries.get(position).getTitle(),"en"));
        return layout;
    }

    @Override
    public Filter getFilter() {
        return lessonfilter;
    }
    /**
     * Matches entries whose title contains the typed text, ignoring case under the default locale.
     */
    private class LesssonFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Empty text matches every entry because every string contains the empty string.
            String text = constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();
            ArrayList<GeneralEntry> filteredArrayList = new ArrayList<>();
                // Always scans the full source list, so a shorter query widens results again. For
                // example, with titles "Daily Talk" and "Travel", the query "TA" becomes "ta" and
                // keeps only "Daily Talk".
                for (int i = 0; i < lstfilter.size(); i++) {
                    GeneralEntry typeEntry = lstfilter.get(i);
                    String temp = typeEntry.getTitle().toLowerCase(Locale.getDefault());
                    if (temp.contains(text)) {
                        filteredArrayList.add(typeEntry);
                    }
                }
            results.count = filteredArrayList.size();
            results.values = filteredArrayList;
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list with the filtered one, leaving lstfilter intact, then
            // redraws the list.
            entries = (ArrayList<GeneralEntry>) results.values;
            notifyDataSetChanged();
        }
    }
}
