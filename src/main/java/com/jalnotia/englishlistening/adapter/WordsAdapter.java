/*
 * Backs a list of study phrases mixed with native ad rows, turning each entry into either a word
 * row or a populated ad view. Entries of type 100 are ads, and every other type becomes a word row
 * with title, translation, pronunciation, a star rating, a favorite toggle and translate and sound
 * buttons. Row clicks open a practice screen with the ad-free list, favorites are saved through
 * BookMarkDB, and sound playback is handed to the OnClickPhrase callback. A Filter replaces the
 * displayed list with matches searched from the list given at construction, so the counts and
 * getView always read the current filtered list.
 */
package com.jalnotia.englishlistening.adapter;

import android.annotation.SuppressLint;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotia.englishlistening.DictionaryActivity;
import com.jalnotia.englishlistening.PracticePhraseActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class WordsAdapter extends BaseAdapter implements Filterable {

    /**
     * Position whose title is drawn in red; -1 marks none, and it takes priority over
     * indexCurrentEntry when both match the same row.
     */
    int posReminder = -1;
    Activity mContext;
    /**
     * The list currently displayed, which getCount, getItem, getView and the click handlers all
     * index; filtering swaps it for a new list.
     */
    ArrayList<GeneralEntry> entries;
    LesssonFilter lessonfilter = new LesssonFilter();
    public Resources res;
    int indexCurrentEntry = -1;
    /**
     * The unfiltered source list searched by the filter; only the constructor sets it, so it keeps
     * pointing at the list given there.
     */
    private ArrayList<GeneralEntry> lstfilter;
    OnClickPhrase onClickPhrase;

    public WordsAdapter(Activity context, ArrayList<GeneralEntry> lstgeneral,
                        OnClickPhrase onClickPhrase) {
        mContext = context;
        entries = lstgeneral;
        // Both fields start as the same list, so before any filtering runs the displayed and
        // searched lists are identical.
        lstfilter = lstgeneral;
        this.onClickPhrase = onClickPhrase;
    }

    public ArrayList<GeneralEntry> getData() {
        return entries;
    }

    /**
     * Replaces only the displayed list; lstfilter is untouched, so the next filter pass searches
     * the constructor's list and its result replaces this one.
     */
    public void setData(ArrayList<GeneralEntry> lstentry) {
        this.entries = lstentry;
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
        // The row id is the entry's own id, ad entries included.
        return entries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GeneralEntry entry = entries.get(position);

        // Type 100 marks an ad entry; it gets a freshly inflated ad layout each time, and
        // convertView is not reused for either row kind.
        if (entry.getType() == 100) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View adView = inflater.inflate(
                    R.layout.item_ad_unified, null);
            ViewHolderAdmod adMobHolder = new ViewHolderAdmod(adView);
            populateNativeAdView(entry.getUnifiedNativeAd(), adMobHolder.getAdView());
            return adView;
        }

        return initContent(convertView, position);
    }

    /**
     * Inflates a new word row on every call, fills it from the entry at position and wires its
     * click handlers to that position.
     */
    private View initContent(View convertView, final int position) {
        final GeneralEntry entry = entries.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(
                R.layout.item_word, null);
        final ViewHolder holder = new ViewHolder();
        holder.itemPhrase = view.findViewById(R.id.item_general);
        holder.tvtitle = view.findViewById(R.id.title);
        holder.tvTranslate = view.findViewById(R.id.tv_translate);
        holder.tvPronounce = view.findViewById(R.id.tv_pronounce);
        holder.imgFav = view.findViewById(R.id.img_fav);
        holder.imgTranslate = view.findViewById(R.id.img_translate);
        holder.imgSound = view.findViewById(R.id.img_sound);
        holder.imgStar1 = view.findViewById(R.id.img_star1);
        holder.imgStar2 = view.findViewById(R.id.img_star2);
        holder.imgStar3 = view.findViewById(R.id.img_star3);
        holder.imgStar4 = view.findViewById(R.id.img_star4);
        holder.imgStar5 = view.findViewById(R.id.img_star5);
        view.setTag(holder);

        holder.tvtitle.setText(entry.getTitle());
        holder.tvTranslate.setText(entry.getDescription());
        // Rows without a pronunciation hide that view with GONE so it takes no space.
        if (!entry.getPronounce().isEmpty()) {
            holder.tvPronounce.setVisibility(View.VISIBLE);
            final String pronounce = entry.getPronounce();
            holder.tvPronounce.setText(pronounce);
        } else {
            holder.tvPronounce.setVisibility(View.GONE);
        }
        updateRemindUI(holder.imgFav, position);

        // Lights the first N of five stars for a rating N from 1 to 5; any other value, such as 0
        // or 7, shows all five off. For example, a rating of 3 shows on, on, on, off, off.
        switch (entry.getStar()) {
            case 1:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_off);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 2:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 3:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 4:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_on);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 5:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_on);
                holder.imgStar5.setImageResource(R.drawable.ic_star_on);
                break;
            default:
                holder.imgStar1.setImageResource(R.drawable.ic_star_off);
                holder.imgStar2.setImageResource(R.drawable.ic_star_off);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;

        }

        // The checks run in order, so a row that is both the reminder position and the current
        // entry is shown red, not in the main color.
        if (position == posReminder) {
            holder.tvtitle.setTextColor(mContext.getResources().getColor(
                    R.color.red_500));
        } else if (position == indexCurrentEntry) {
            holder.tvtitle.setTextColor(mContext.getResources().getColor(
                    R.color.main_jalnotia));
        } else {
            holder.tvtitle.setTextColor(mContext.getResources().getColor(
                    R.color.grey_800));
        }

        // Tapping the row body opens the practice screen through startSpeaking, not audio
        // playback; sound goes through the separate sound icon.
        holder.itemPhrase.setOnClickListener(view1 -> startSpeaking(position));
        holder.imgFav.setOnClickListener(v -> addFavorite(holder.imgFav, position));

        // The translate icon is hidden for types 5, 6 and 15, for type 1 when it already has a
        // description, and for type 20 when isShowTranslate is false; every other case shows it.
        if (entry.getType() == 5 || entry.getType() == 6 || entry.getType() == 15 ||
                (entry.getType() == 1 && !entry.getDescription().isEmpty()) ||
                (entry.getType() == 20 && !entry.isShowTranslate())) {
            holder.imgTranslate.setVisibility(View.GONE);
        } else {
            holder.imgTranslate.setVisibility(View.VISIBLE);
        }

        // Picks what to translate by type. Types 1 and 20 without a description open the
        // dictionary screen for the title. Type 1 with a description translates the title, type 20
        // with one translates the description, and the default branch translates the description.
        holder.imgTranslate.setOnClickListener(view12 -> {
            switch (entry.getType()) {
                case 5:
                    Util.translate(mContext, entry.getTitle(), "en");
                    break;
                case 1:
                    if (TextUtils.isEmpty(entry.getDescription())) {
                        translate(entry);
                    } else {
                        Util.translate(mContext, entry.getTitle(), "en");
                    }
                    break;
                case 20:
                    if (TextUtils.isEmpty(entry.getDescription())) {
                        translate(entry);
                    } else {
                        Util.translate(mContext, entry.getDescription(), "en");
                    }
                    break;
                default:
                    Util.translate(mContext, entry.getDescription(), "en");
                    break;
            }
        });

        holder.imgSound.setOnClickListener(view13 -> {
            // Playback is left to the host through the callback, which receives the row position
            // in the current, possibly filtered, list.
            onClickPhrase.playSoundPhrase(position);
        });

        return view;
    }

    /**
     * Marks which position is drawn in the main color; the caller must refresh the list for the
     * change to show.
     */
    public void setIndexCurrent(int index) {
        indexCurrentEntry = index;
    }

    /**
     * Without a connection, only a message is shown and no screen opens. Otherwise it opens
     * DictionaryActivity with the whole entry, its title as the word, English as the source
     * language and the app's language code as the target, using a zoom transition.
     */
    private void translate(GeneralEntry entry) {
        if (!UtilFunction.isOnline(mContext)) {
            UtilMyToast.showMyMessage(mContext, mContext.getString(R.string.no_internet_connect_translate));
            return;
        }
        Intent intent = new Intent(mContext, DictionaryActivity.class);
        intent.putExtra("EXTRA_PHRASE_ENTRY", entry);
        intent.putExtra("EXTRA_WORD_TRANSLATE", entry.getTitle());
        intent.putExtra("EXTRA_FROM_TRANSLATE", "en");
        intent.putExtra("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(mContext));
        mContext.startActivity(intent);
        mContext.overridePendingTransition(R.animator.zoom_enter,
                R.animator.zoom_exit);
    }

    /**
     * Toggles the favorite flag on the entry in memory and in BookMarkDB, then redraws only the
     * heart icon on the row instead of refreshing the whole list. The host callback runs only when
     * a favorite is added, not when one is removed.
     */
    private void addFavorite(ImageView imgFav, int position) {
        BookMarkDB db = new BookMarkDB(mContext);
        if (entries.get(position).isFavorite()) {
            entries.get(position).setFavorite(false);
            db.removeRemindEntry(entries.get(position));
            Toast.makeText(mContext, R.string.delete_remind,
                    Toast.LENGTH_SHORT).show();
        } else {
            entries.get(position).setFavorite(true);
            db.addBookmarkEntry(entries.get(position));
            Toast.makeText(mContext, R.string.add_remind_sucessful,
                    Toast.LENGTH_SHORT).show();
            onClickPhrase.onClickFavorite(position);
        }
        updateRemindUI(imgFav, position);
    }

    private void updateRemindUI(ImageView imgFav, int index) {
        if (entries.get(index).isFavorite()) {
            imgFav.setImageResource(R.drawable.ic_favorite_example_on);
        } else {
            imgFav.setImageResource(R.drawable.ic_favorite_example_off);
        }
    }

    /**
     * Sets the red-highlighted position; -1 clears it, and a refresh of the list is needed to show
     * the change.
     */
    public void setPosReminder(int poss) {
        posReminder = poss;
    }

    @Override
    public Filter getFilter() {
        return lessonfilter;
    }

    /**
     * The host is told through onClickFavorite before the practice screen opens, whenever a
     * callback is set.
     */
    protected void startSpeaking(int position) {
        if (onClickPhrase != null) {
            onClickPhrase.onClickFavorite(position);
        }

        // Collect all non-ad entries and find the clicked entry's index among them
        ArrayList<GeneralEntry> lstPhrase = new ArrayList<>();
        int currentPosition = -1;
        boolean finded = false;
        for (GeneralEntry entry : entries) {
            if (entry.getType() != 100) {
                lstPhrase.add(entry);
                if (!finded) {
                    currentPosition++;
                }

                // Entries are matched by both id and type, so when two entries share both, the
                // first one wins. Example: for [A, ad, B, C] with C clicked, the counter goes 0 at
                // A, skips the ad, 1 at B and 2 at C, where it stops, and 2 is C's index in [A, B,
                // C].
                if (entries.get(position).getId() == entry.getId() && entries.get(position).getType() == entry.getType()) {
                    finded = true;
                }
            }
        }

        // The practice screen gets the ad-free list and the clicked entry's index within that
        // list, not its adapter position.
        Intent intent = new Intent(mContext,
                PracticePhraseActivity.class);
        intent.putExtra("EXTRA_PHRASE_LIST_DATA",
                lstPhrase);
        intent.putExtra("EXTRA_POSITION_ENTRY",
                currentPosition);
        mContext.startActivity(intent);
    }

    /**
     * Copies each asset of the ad into the views registered by ViewHolderAdmod, so those views
     * must be registered before this runs. requireNonNull throws if a registered view is missing.
     */
    private void populateNativeAdView(NativeAd nativeAd,
                                      NativeAdView adView) {
        // Set other ad assets.
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() != null) {
            ((ImageView) (Objects.requireNonNull(adView.getIconView())))
                    .setImageDrawable(Objects.requireNonNull(nativeAd.getIcon()).getDrawable());
        }

        // An empty price or store leaves the view INVISIBLE, which keeps its space, while a
        // missing star rating below uses GONE and removes it.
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

        // An empty advertiser name hides the view but still keeps its layout space.
        if (!TextUtils.isEmpty(nativeAd.getAdvertiser())) {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        } else {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Searches the unfiltered source list and publishes the matches as the new displayed list.
     */
    private class LesssonFilter extends Filter {

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query and each candidate are lower-cased with the same default locale so
            // matching ignores case. An empty query matches every entry, since every string
            // contains the empty string.
            String filterString = constraint.toString().toLowerCase(
                    Locale.getDefault());// lower case

            FilterResults results = new FilterResults();
            ArrayList<GeneralEntry> filteredList = new ArrayList<>();
            for (int i = 0; i < lstfilter.size(); i++) {
                GeneralEntry generalEntry = lstfilter.get(i);
                // Title, description, transcript and posted date are joined with spaces into one
                // string, so a query can match inside any field. A query containing a space can
                // also span two neighboring fields.
                String filterableString = generalEntry.getTitle() + " "
                        + generalEntry.getDescription() + " "
                        + generalEntry.getTranscript() + " "
                        + generalEntry.getDatePosted();
                if (filterableString.toLowerCase(Locale.getDefault()).contains(
                        filterString)) {
                    filteredList.add(generalEntry);
                }
            }
            results.count = filteredList.size();
            results.values = filteredList;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The displayed list is replaced, but lstfilter is not, so later searches still start
            // from the full list.
            entries = (ArrayList<GeneralEntry>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one word row. Each row is newly inflated, so a holder is built for every
     * row bound.
     */
    static class ViewHolder {
        TextView tvtitle, tvTranslate, tvPronounce;
        ImageView imgFav;
        ImageView imgTranslate, imgSound;
        ImageView imgStar1, imgStar2, imgStar3, imgStar4, imgStar5;
        LinearLayout itemPhrase;
    }

    /**
     * Finds the ad view in a freshly inflated ad layout and registers each asset view on it.
     * populateNativeAdView then reads these views back from the ad view.
     */
    static class ViewHolderAdmod {
        private final NativeAdView adView;

        private ViewHolderAdmod(View root) {
            // The layout must contain a NativeAdView with this id; otherwise the calls that follow
            // throw.
            adView = root.findViewById(R.id.ad_view);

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

        /**
         * Returns the ad view with all asset views already registered, ready to be filled.
         */
        public NativeAdView getAdView() {
            return adView;
        }
    }
}
