/*
 * Shows vocabulary entries as list rows with title, translation, optional pronunciation, a
 * five-star rating, a favorite toggle and translate and sound buttons, and filters them by search
 * text. Rows are read from entries, which filtering replaces with a matching subset, while
 * lstfilter keeps the list given to the constructor as the search source. Row taps open the
 * practice screen with the current list, sound taps go to the OnClickPhrase callback, favorite
 * taps write to BookMarkDB, and translate taps either call Util.translate or open the dictionary
 * screen. setPosReminder and setIndexCurrent only change title colors when rows are next drawn.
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
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotia.englishlistening.DictionaryActivity;
import com.jalnotia.englishlistening.PracticePhraseActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;

import mivavo.lib.common.UtilFunction;
import com.jalnotia.englishlistening.common.UtilLanguage;
import mivavo.lib.common.UtilMyToast;

import java.util.ArrayList;
import java.util.Locale;

public class VocabularyAdapter extends BaseAdapter implements Filterable {
	Activity mContext;
	ArrayList<GeneralEntry> entries;
	/**
	 * Starts as the same list object as entries and is never reassigned, so every search runs over
	 * the constructor's list.
	 */
	private ArrayList<GeneralEntry> lstfilter;
	OnClickPhrase onClickPhrase;
	public Resources res;
	/**
	 * -1 matches no row because positions start at 0, so no title gets the reminder or
	 * current-entry color until a setter is called.
	 */
	int posReminder = -1;
	int indexCurrentEntry = -1;

	public VocabularyAdapter(Activity mContext, ArrayList<GeneralEntry> entries, OnClickPhrase onClickPhrase) {
		this.mContext = mContext;
		this.entries = entries;
		this.lstfilter = entries;
		this.onClickPhrase = onClickPhrase;
	}

	public ArrayList<GeneralEntry> getData() {
		return entries;
	}

	/**
	 * Only entries changes here; lstfilter does not, so a later search still runs over the list
	 * given to the constructor.
	 */
	public void setData(ArrayList<GeneralEntry> entries) {
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int arg0) {
		return entries.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is the entry's own id rather than its position.
		return entries.get(arg0).getId();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return initContent(convertView, pos);
	}

	static class ViewHolder {
		LinearLayout itemPhrase;
		TextView tvtitle, tvTranslate, tvPronounce;
		ImageView imgStar1, imgStar2, imgStar3, imgStar4, imgStar5, imgFav, imgTranslate, imgSound;

	}

	/**
	 * A new row is inflated and a new holder tagged on every call; the recycled view passed in as
	 * mView is not used.
	 */
	private View initContent(View mView, final int position) {
		final GeneralEntry entry = entries.get(position);
		LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflator.inflate(R.layout.item_word, null);
		final ViewHolder holder = new ViewHolder();
		holder.itemPhrase = itemView.findViewById(R.id.item_general);
		holder.tvtitle = itemView.findViewById(R.id.title);
		holder.tvTranslate = itemView.findViewById(R.id.tv_translate);
		holder.tvPronounce = itemView.findViewById(R.id.tv_pronounce);
		holder.imgFav = itemView.findViewById(R.id.img_fav);
		holder.imgTranslate = itemView.findViewById(R.id.img_translate);
		holder.imgSound = itemView.findViewById(R.id.img_sound);
		holder.imgStar1 = itemView.findViewById(R.id.img_star1);
		holder.imgStar2 = itemView.findViewById(R.id.img_star2);
		holder.imgStar3 = itemView.findViewById(R.id.img_star3);
		holder.imgStar4 = itemView.findViewById(R.id.img_star4);
		holder.imgStar5 = itemView.findViewById(R.id.img_star5);
		itemView.setTag(holder);

		// Setting title
		holder.tvtitle.setText(entry.getTitle());
		// Setting description
		holder.tvTranslate.setText(entry.getDescription());
		// An empty pronunciation hides its view with GONE, so the row takes no space for it.
		if (!entry.getPronounce().isEmpty()) {
			holder.tvPronounce.setVisibility(View.VISIBLE);
			holder.tvPronounce.setText(entry.getPronounce());
		} else {
			holder.tvPronounce.setVisibility(View.GONE);
		}
		updateRemindUI(holder.imgFav, position);
		// The star value sets how many leading stars are lit: 3 lights stars 1 to 3 and leaves 4
		// and 5 off, while any value outside 1 to 5, such as 0 or 6, shows all five off.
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

		// The reminder color is checked first, so if posReminder and indexCurrentEntry both equal
		// this position, the title is red.
		if (position == posReminder) {
			holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.text_red_500_color));
		} else if(position == indexCurrentEntry) {
			holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.main_jalnotia));
		}  else {
			holder.tvtitle.setTextColor(mContext.getResources().getColor(R.color.text_grey_800_color));
		}

		holder.itemPhrase.setOnClickListener(v -> startSpeaking(position));
		holder.imgFav.setOnClickListener(v -> addFavorite(holder.imgFav, position));

		// Since && binds tighter than ||, the button is hidden for types 5 and 6, and for type 1
		// only when it has a description; type 1 with an empty description, or type 2, shows it.
		if (entry.getType() == 5 || entry.getType() == 6
				|| entry.getType() == 1 && !entry.getDescription().isEmpty()) {
			holder.imgTranslate.setVisibility(View.GONE);
		} else {
			holder.imgTranslate.setVisibility(View.VISIBLE);
		}
		// For type 1 with an empty description the dictionary screen opens; for types other than 1
		// and 5 the description is translated from "en".
		holder.imgTranslate.setOnClickListener(v -> {
			if(entry.getType() == 5){
				Util.translate(mContext, entry.getTitle(), "en");
			} else {
				if (entries.get(position).getType() == 1) {
					if (entry.getDescription().isEmpty()) {
						translate(entry);
					} else {
						Util.translate(mContext, entry.getTitle(), "en");
					}
				} else {
					Util.translate(mContext, entry.getDescription(), "en");
				}
			}
		});

		holder.imgSound.setOnClickListener(v -> {
			onClickPhrase.playSoundPhrase(position);
		});

		return itemView;
	}

	public void setIndexCurrent(int indexCurrent){
		indexCurrentEntry = indexCurrent;
	}

	/**
	 * The connection check comes first, so with no network only a message is shown and no screen
	 * opens.
	 */
	private void translate(GeneralEntry entry) {
		if(!UtilFunction.isOnline(mContext)){
			UtilMyToast.showMyMessage(mContext, mContext.getString(R.string.no_internet_connect_translate));
			return;
		}
		Intent dict = new Intent(mContext, DictionaryActivity.class);
		dict.putExtra("EXTRA_PHRASE_ENTRY", entry);
		dict.putExtra("EXTRA_WORD_TRANSLATE", entry.getTitle());
		dict.putExtra("EXTRA_FROM_TRANSLATE", "en");
		// The target language is the code returned by UtilLanguage for this context, while the
		// source is always "en".
		dict.putExtra("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(mContext));
		mContext.startActivity(dict);
		// Called right after startActivity so the zoom animation applies to this transition.
		mContext.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
	}

	/**
	 * Toggles the favorite flag in memory and in BookMarkDB together; onClickFavorite fires only
	 * when adding, not when removing.
	 */
	private void addFavorite(ImageView imgFav, int position) {
		BookMarkDB bookmark = new BookMarkDB(mContext);
		if (entries.get(position).isFavorite()) {
			entries.get(position).setFavorite(false);
			bookmark.removeRemindEntry(entries.get(position));
			Toast.makeText(mContext, R.string.delete_remind, Toast.LENGTH_SHORT).show();
		} else {
			entries.get(position).setFavorite(true);
			bookmark.addExampleEntry(entries.get(position));
			Toast.makeText(mContext, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
			onClickPhrase.onClickFavorite(position);
		}
		// Only this row's icon is refreshed directly, so no full list redraw is needed after a
		// toggle.
		updateRemindUI(imgFav, position);
	}

	private void updateRemindUI(ImageView remind, int position) {
		if (entries.get(position).isFavorite()) {
			remind.setImageResource(R.drawable.ic_favorite_example_on);
		} else {
			remind.setImageResource(R.drawable.ic_favorite_example_off);
		}
	}

	public void setPosReminder(int pos) {
		posReminder = pos;
	}

	@Override
	public Filter getFilter() {
		return lessonfilter;
	}

	/**
	 * One filter instance is shared by every getFilter call.
	 */
	LesssonFilter lessonfilter = new LesssonFilter();

	private class LesssonFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The search text and the joined fields are both lowercased with the default locale,
			// so "RUN" matches a title "Running"; an empty query matches every entry.
			String charString = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults filterResults = new FilterResults();
			ArrayList<GeneralEntry> filterList = new ArrayList<>();
			for (int i = 0; i < lstfilter.size(); i++) {
				GeneralEntry g = lstfilter.get(i);
				// Fields are joined with spaces, so a query can match across them, for example
				// "cat dog" against title "cat" and description "dog ...".
				String content = g.getTitle() + " " + g.getDescription() + " " + g.getTranscript() + " " + g.getDatePosted();
				content = content.toLowerCase(Locale.getDefault());
				if (content.contains(charString)) {
					filterList.add(g);
				}
			}
			filterResults.count = filterList.size();
			filterResults.values = filterList;
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// entries becomes the matched list while lstfilter stays the same, so each new query
			// searches the full list again instead of the last result.
			entries = (ArrayList<GeneralEntry>) results.values;
            notifyDataSetChanged();
			
		}
	}
	/**
	 * The list passed is the current entries, which may be filtered, and i is the position within
	 * that list, so the practice screen opens on the tapped entry.
	 */
	protected void startSpeaking(int i) {
		Intent intent = new Intent(mContext, PracticePhraseActivity.class);
		intent.putExtra("EXTRA_PHRASE_LIST_DATA", entries);
		intent.putExtra("EXTRA_POSITION_ENTRY", i);
		mContext.startActivity(intent);
	}
}
