/*
 * Backs a grid with one centred TextView for each entry of the words array, and uses each position
 * as both item index and id.
 */
package mivavo.lib.base.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid cells for the words of a phrase, one word per cell.
 */
public class PlusTranslateAdapter extends BaseAdapter {
    private final Activity activity;
    private final String[] words;

    public PlusTranslateAdapter(Activity activity, String[] words) {
        this.activity = activity;
        this.words = words;
    }

    @Override
    public int getCount() {
        // The cell count is the array length, so words must not be null.
        return words.length;
    }

    @Override
    public Object getItem(int position) {
        return words[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvWord;
        // A recycled cell is reused only if it is a TextView. New cells are styled once with 16sp
        // text and 8dp padding (16 px at density 2.0), so on reuse only the text changes.
        if (convertView instanceof TextView) {
            tvWord = (TextView) convertView;
        } else {
            tvWord = new TextView(activity);
            tvWord.setGravity(Gravity.CENTER);
            tvWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
            tvWord.setPadding(padding, padding, padding, padding);
        }
        tvWord.setText(words[position]);
        return tvWord;
    }
}
