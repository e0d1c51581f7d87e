/*
 * Covers the rows Home shows without any tab click. The first test waits for all six cards and
 * checks that the latest row holds four items and opens RecommendAllActivity. It also checks that
 * the card-3 see-all passes EXTRA_LESSON 22. The second test plants aged database copies and
 * checks which rows reuse them. laidOut is shared by the other tab tests.
 */
package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class TabLastUpdateFragmentTest extends AppTest {
    @Test
    public void sixRowsLoadInTheirChainAndOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // cardview10 is the sixth card; the ids are not consecutive.
        int[] cards = {R.id.cardview1, R.id.cardview2, R.id.cardview3, R.id.cardview4, R.id.cardview5, R.id.cardview10};
        waitFor("the six rows", () -> {
            for (int card : cards) {
                // A card may not be inflated yet, so a null view counts as not shown rather than
                // failing.
                if (home.findViewById(card) == null || home.findViewById(card).getVisibility() != View.VISIBLE) return false;
            }
            return true;
        });
        RecyclerView latest = laidOut(home.findViewById(R.id.recycler1));
        assertEquals(4, latest.getAdapter().getItemCount());
        shadowOf(home).clearNextStartedActivities();
        latest.getChildAt(0).findViewById(R.id.item_recommend).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendAllActivity.class.getName(), player.getComponent().getClassName());

        home.findViewById(R.id.ln_view_details_card3).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals(ReplaceFragmentGeneralActivity.class.getName(), seeAll.getComponent().getClassName());
        assertEquals(22, seeAll.getIntExtra("EXTRA_LESSON", 0));
    }

    /** A kept copy is read while younger than its row's limit (latest 20 min, shorts 40, movies 210) and fetched again once older. */
    @Test
    public void aRowIsDownloadedAgainOnlyWhenItsCopyIsOlderThanItsLimit() {
        File data = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "jalnotia.englishlistening/data");
        data.mkdirs();
        long minute = 60 * 1000L;
        // Ages sit one minute either side of each limit. Recommend at 19 of 20 minutes and
        // movie_trailer at 209 of 210 stay fresh, while shorts_v0 at 41 of 40 is stale.
        oldCopy(new File(data, "recommend.db"), "recommend", System.currentTimeMillis() - 19 * minute);
        oldCopy(new File(data, "shorts_v0.db"), "shorts", System.currentTimeMillis() - 41 * minute);
        oldCopy(new File(data, "movie_trailer.db"), "movie_trailer", System.currentTimeMillis() - 209 * minute);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the movies card before reading the three first titles.
        waitFor("the movies row", () -> home.findViewById(R.id.cardview10) != null
                && home.findViewById(R.id.cardview10).getVisibility() == View.VISIBLE);

        assertEquals("Old copy", firstTitle(home, R.id.recycler1));
        // The shorts row must show a newly fetched title, so its first item is anything but the
        // planted row.
        assertNotEquals("Old copy", firstTitle(home, R.id.recycler2));
        assertEquals("Old copy", firstTitle(home, R.id.recycler10));
    }

    /**
     * Creates a table named after the row with one row titled "Old copy", and only then sets the
     * modification time, since writing and closing the file would move it forward again.
     */
    private static void oldCopy(File file, String table, long modified) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE " + table + "(_id INTEGER, no INTEGER, title TEXT, time TEXT, video_id TEXT)");
        db.execSQL("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?)", new Object[]{1, 1, "Old copy", "01:00", "old"});
        db.close();
        file.setLastModified(modified);
    }

    private static String firstTitle(HomeActivity home, int recycler) {
        return ((TextView) laidOut(home.findViewById(recycler)).getChildAt(0).findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Measures at an exact width of 1080 pixels with unspecified height, then lays out at the
     * measured height. This makes the RecyclerView create child views that getChildAt can return.
     * It returns the same view so calls can be chained.
     */
    public static RecyclerView laidOut(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }
}
