/*
 * Opens EntertainmentActivity on three entertainment rows and checks the pager. It covers the
 * first page's title, counter and image, the auto-played audio of its word, and adding it to
 * favourites. It then moves down to a page whose audio downloads only on a tap. Helpers build the
 * rows, reach a page's view and check the audio cache.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mivavo.lib.common.UtilStorage;

public class EntertainmentActivityTest extends AppTest {

    /**
     * Every row gets type 15, the type the favourite check below looks for.
     */
    static GeneralEntry row(int id, String title, int typeImageText, String description) {
        GeneralEntry entry = new GeneralEntry();
        entry.setId(id);
        entry.setTitle(title);
        entry.setTypeImageText(typeImageText);
        entry.setDescription(description);
        entry.setType(15);
        return entry;
    }

    static View page(EntertainmentActivity activity, int position) {
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child. A page not yet
        // bound has no holder, so null is returned and callers poll.
        RecyclerView recycler = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.viewPager)).getChildAt(0);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Counts a file as fetched when UtilStorage finds it by name under the lesson-today mp3 cache
     * folder.
     */
    static boolean cached(String name) {
        return UtilStorage.getCacheFile(RuntimeEnvironment.getApplication(),
                "jalnotia.englishlistening/lessontoday/mp3", name) != null;
    }

    @Test
    public void pageShowsItsImageAndWordPlaysAndIsKept() {
        // Rows of entertainment.db as the entertainment list passes them.
        ArrayList<GeneralEntry> rows = new ArrayList<>();
        rows.add(row(1501, "Break a leg", 1, "Chúc may mắn"));
        rows.add(row(1502, "Piece of cake", 1, "Dễ như ăn bánh"));
        rows.add(row(1504, "Funny signs", 2, "Biển báo vui"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntertainmentActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", rows);
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        EntertainmentActivity activity = Robolectric.buildActivity(EntertainmentActivity.class, intent).setup().get();

        waitFor("the first page", () -> page(activity, 0) != null);
        View first = page(activity, 0);
        assertEquals("Break a leg", ((TextView) first.findViewById(R.id.tv_transcript)).getText().toString());
        // Position 0 of three rows reads as 1/3.
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.tv_size)).getText().toString());
        // The image loads asynchronously, and a BitmapDrawable in the view marks it done.
        waitFor("the page image", () -> ((ImageView) first.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        // The file name follows the title, lower-cased with spaces as underscores: "Break a leg"
        // gives break_a_leg.mp3.
        waitFor("the word's audio (auto-play)", () -> cached("break_a_leg.mp3"));

        first.findViewById(R.id.img_favorite).performClick();
        assertEquals(R.drawable.ic_favorite_example_on, shadowOf(((ImageView) first.findViewById(R.id.img_favorite))
                .getDrawable()).getCreatedFromResId());
        boolean kept = false;
        for (GeneralEntry saved : new BookMarkDB(activity).getAllExampleBookMark()) {
            // The result is ORed over all bookmarks, so kept is true if any saved entry matches
            // the type, the title and the favourite flag.
            kept |= saved.getType() == 15 && saved.getTitle().equals("Break a leg") && saved.isFavorite();
        }
        assertTrue(kept);

        // Auto-play is toggled off, so the next page does not fetch its audio by itself, as the
        // assertFalse below shows.
        activity.findViewById(R.id.img_auto_play).performClick();
        activity.findViewById(R.id.img_arrow_down).performClick();
        waitFor("the second page", () -> "2/3".equals(((TextView) activity.findViewById(R.id.tv_size)).getText().toString())
                && page(activity, 1) != null);
        assertFalse(cached("piece_of_cake.mp3"));
        // Only the tap on the sound icon downloads this word's audio.
        page(activity, 1).findViewById(R.id.img_sound).performClick();
        waitFor("the tapped word's audio", () -> cached("piece_of_cake.mp3"));
    }
}
