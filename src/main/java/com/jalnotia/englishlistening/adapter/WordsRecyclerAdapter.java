/*
 * Binds a list of GeneralEntry items to item_word rows. Each row shows a title, a description, an
 * optional pronunciation line, a favorite icon and a five-star rating, and the title is coloured
 * by whether the row is the reminder position, the current entry or neither. Tapping a row opens
 * PracticePhraseActivity with the whole list; the heart icon toggles the favorite flag in both the
 * entry and BookMarkDB; the sound icon defers to the OnClickPhrase callback; the translate icon
 * either opens DictionaryActivity or calls Util.translate, depending on entry type and
 * description. posReminder and indexCurrentEntry are only read during binding, so changes to them
 * show after the rows are rebound.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.DictionaryActivity;
import com.jalnotia.englishlistening.PracticePhraseActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;

import java.util.ArrayList;

public class WordsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Resources res;
    Activity mContext;
    ArrayList<GeneralEntry> entries;
    /**
     * A value of -1 matches no position, so no row is drawn in red until setPosReminder picks one.
     */
    int posReminder = -1;
    OnClickPhrase onClickPhrase;
    /**
     * Checked after posReminder, so if both point at the same row, red wins over the current-entry
     * colour.
     */
    int indexCurrentEntry = -1;
    /**
     * Caps the number of visible rows when positive; zero or a negative value shows every entry.
     */
    int maxItemsView;

    public WordsRecyclerAdapter(Activity mContext, ArrayList<GeneralEntry> entries, int maxItemsView, OnClickPhrase onClickPhrase) {
        this.mContext = mContext;
        this.entries = entries;
        this.onClickPhrase = onClickPhrase;
        this.maxItemsView = maxItemsView;
    }

    public ArrayList<GeneralEntry> getData() {
        return entries;
    }

    /**
     * Only swaps the list reference and notifies nothing, so the caller must refresh the
     * RecyclerView to show the new data.
     */
    public void setData(ArrayList<GeneralEntry> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        // For example, maxItemsView 3 with 10 entries gives 3 rows, 0 with 10 entries gives 10,
        // and 5 with 2 entries gives 2.
        return maxItemsView > 0 ? Math.min(maxItemsView, entries.size()) : entries.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_word, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.tvtitle.setText(entries.get(position).getTitle());
        viewHolder.tvTranslate.setText(entries.get(position).getDescription());
        // getPronounce must not return null; an empty string hides the line with GONE so it takes
        // no space.
        if (!entries.get(position).getPronounce().isEmpty()) {
            viewHolder.tvPronounce.setVisibility(View.VISIBLE);
            viewHolder.tvPronounce.setText(entries.get(position).getPronounce());
        } else {
            viewHolder.tvPronounce.setVisibility(View.GONE);
        }
        // The heart is redrawn on every bind because a recycled holder may still show another
        // entry's state.
        updateRemindUI(viewHolder.imgFav, position);
        // A star count of 1 to 5 lights that many stars from the left, and any other value, such
        // as 0, a negative number or one above 5, shows all five off. Every branch sets all five
        // images because recycled holders keep their old drawables.
        switch (entries.get(position).getStar()) {
            case 1:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 2:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 3:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 4:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 5:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_on);
                break;
            default:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
        }

        // The colour is set in every case, not just the highlighted ones, so a recycled row does
        // not keep a red or highlight colour.
        if (position == posReminder) {
            viewHolder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.red_500));
        } else if (position == indexCurrentEntry) {
            viewHolder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.main_jalnotia));
        } else {
            viewHolder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.grey_800));
        }

        // The listeners capture the position at bind time, so if the list changes without a
        // rebind, a tap acts on whatever entry now sits at that old index.
        viewHolder.itemPhrase.setOnClickListener(v -> startSpeaking(position));
        viewHolder.imgFav.setOnClickListener(v -> addFavorite(viewHolder.imgFav, position));

        // Hide the translate button for some entry types
        if (entries.get(position).getType() == 5
                || entries.get(position).getType() == 6
                || entries.get(position).getType() == 15
                || (entries.get(position).getType() == 1 && !entries.get(position).getDescription().isEmpty())
                || (entries.get(position).getType() == 20 && !entries.get(position).isShowTranslate())) {
            // The rows that still show the button are type 1 with an empty description, type 20
            // with isShowTranslate true, and every other type not listed above.
            viewHolder.imgTranslate.setVisibility(View.GONE);
        } else {
            viewHolder.imgTranslate.setVisibility(View.VISIBLE);
        }

        viewHolder.imgTranslate.setOnClickListener(v -> {
            GeneralEntry entry = entries.get(position);
            // Type 1 or 20 with an empty description opens the dictionary screen for the title.
            // Otherwise type 1 and type 5 send the title to Util.translate, and type 20 and other
            // types send the description, always with "en" as the language.
            switch (entry.getType()) {
                case 1:
                    // only translate if the answer does not have translate
                    if (TextUtils.isEmpty(entry.getDescription())) {
                        translate(entry);
                    } else {
                        Util.translate(mContext, entry.getTitle(), "en");
                    }
                    break;
                case 20:
                    // only translate if the answer does not have translate
                    if (TextUtils.isEmpty(entry.getDescription())) {
                        translate(entry);
                    } else {
                        Util.translate(mContext, entry.getDescription(), "en");
                    }
                    break;
                case 5:
                    Util.translate(mContext, entry.getTitle(), "en");
                    break;
                default:
                    Util.translate(mContext, entry.getDescription(), "en");
                    break;
            }
        });


        // The adapter passes only the row position; playback is left to the owner of the callback.
        viewHolder.imgSound.setOnClickListener(v -> onClickPhrase.playSoundPhrase(position));
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's own id rather than its position; RecyclerView only relies on this when
        // stable ids are enabled.
        return entries.get(position).getId();
    }

    /**
     * The index is only stored; that row's title changes colour the next time it is bound.
     */
    public void setIndexCurrent(int index) {
        this.indexCurrentEntry = index;
    }

    private void translate(final GeneralEntry entry) {
        // When offline, a message is shown and the list stays open instead of launching the
        // dictionary screen.
        if (!UtilFunction.isOnline(mContext)) {
            UtilMyToast.showMyMessage(mContext, mContext.getString(R.string.no_internet_connect_translate));
            return;
        }

        // The extras carry the full entry, its title as the word to look up, "en" as the source
        // language and the app's language code as the target, so GeneralEntry has to be
        // Serializable or Parcelable.
        Intent intent = new Intent(mContext, DictionaryActivity.class);
        intent.putExtra("EXTRA_PHRASE_ENTRY", entry);
        intent.putExtra("EXTRA_WORD_TRANSLATE", entry.getTitle());
        intent.putExtra("EXTRA_FROM_TRANSLATE", "en");
        intent.putExtra("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(mContext));
        mContext.startActivity(intent);
        // The zoom animation applies to the launch only because it is set right after
        // startActivity.
        mContext.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
    }

    private void addFavorite(ImageView imgSaveFavorite, int pos) {
        // A new BookMarkDB instance is created on every tap.
        BookMarkDB db = new BookMarkDB(mContext);
        // The in-memory flag flips first and the database follows. Only adding a favorite calls
        // onClickFavorite; removing one does not notify the callback.
        if (entries.get(pos).isFavorite()) {
            entries.get(pos).setFavorite(false);
            db.removeRemindEntry(entries.get(pos));
            Toast.makeText(mContext, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entries.get(pos).setFavorite(true);
            db.addBookmarkEntry(entries.get(pos));
            Toast.makeText(mContext, R.string.add_remind_sucessful, Toast.LENGTH_SHORT)
                    .show();
            onClickPhrase.onClickFavorite(pos);
        }
        // Redraws just this icon directly instead of asking the adapter to rebind the row.
        updateRemindUI(imgSaveFavorite, pos);
    }

    private void updateRemindUI(ImageView view, int pos) {
        if (entries.get(pos).isFavorite()) {
            view.setImageResource(R.drawable.ic_favorite_example_on);
        } else {
            view.setImageResource(R.drawable.ic_favorite_example_off);
        }
    }

    public void setPosReminder(int posReminder) {
        this.posReminder = posReminder;
    }

    protected void startSpeaking(int pos) {
        Intent speaking = new Intent(mContext, PracticePhraseActivity.class);
        // Passes the whole list and the tapped index, so the practice screen can start at that
        // phrase and move through its neighbours.
        speaking.putExtra("EXTRA_PHRASE_LIST_DATA", entries);
        speaking.putExtra("EXTRA_POSITION_ENTRY", pos);
        mContext.startActivity(speaking);
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemPhrase;
        TextView tvtitle;
        TextView tvTranslate;
        TextView tvPronounce;
        ImageView imgTranslate;
        ImageView imgSound;
        ImageView imgFav;
        ImageView imgStar1;
        ImageView imgStar2;
        ImageView imgStar3;
        ImageView imgStar4;
        ImageView imgStar5;

        public ViewHolder(View itemView) {
            super(itemView);

            itemPhrase = itemView.findViewById(R.id.item_general);
            tvtitle = itemView.findViewById(R.id.title);
            tvTranslate = itemView.findViewById(R.id.tv_translate);
            tvPronounce = itemView.findViewById(R.id.tv_pronounce);
            imgFav = itemView.findViewById(R.id.img_fav);
            imgTranslate = itemView.findViewById(R.id.img_translate);
            imgSound = itemView.findViewById(R.id.img_sound);
            imgStar1 = itemView.findViewById(R.id.img_star1);
            imgStar2 = itemView.findViewById(R.id.img_star2);
            imgStar3 = itemView.findViewById(R.id.img_star3);
            imgStar4 = itemView.findViewById(R.id.img_star4);
            imgStar5 = itemView.findViewById(R.id.img_star5);
        }
    }
}
