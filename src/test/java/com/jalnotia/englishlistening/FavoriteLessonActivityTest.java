/*
 * Runs the favourite-lessons screen as a user reaches it from Home, once with one lesson
 * bookmarked and once with none. Both tests share openFromHome, which taps Home's button, checks
 * that the started intent targets FavoriteLessonActivity and builds the activity from that intent.
 * With a bookmark, the test expects one row whose tap starts LessonsAllActivity on that lesson.
 * With no bookmark, the test expects the empty view and a hidden list.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class FavoriteLessonActivityTest extends AppTest {

    /** Home's favourite-lessons button opens the list; it starts the activity as Home builds it. */
    private FavoriteLessonActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_favlesson).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoriteLessonActivity.class.getName(), intent.getComponent().getClassName());
        // The list is built from the intent Home actually started rather than a new one, so any
        // extras Home puts on it reach the activity.
        return Robolectric.buildActivity(FavoriteLessonActivity.class, intent).setup().get();
    }

    @Test
    public void favouriteLessonOpensItsPlayer() {
        GeneralEntry lesson = new GeneralEntry();
        lesson.setId(7);
        lesson.setType(2);
        lesson.setTitle("At the airport");
        lesson.setFavorite(true);
        // What the players write when their star is tapped.
        new BookMarkDB(RuntimeEnvironment.getApplication()).addLessonBookmark(lesson);

        FavoriteLessonActivity favourites = openFromHome();
        ListView list = favourites.findViewById(R.id.list_fav);
        // The test waits for the row instead of asserting at once. Exactly one child matches the
        // single bookmark stored above.
        waitFor("the favourite lesson row", () -> list.getChildCount() == 1);
        assertEquals("At the airport", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.item_general).performClick();
        Intent player = shadowOf(favourites).getNextStartedActivity();
        assertEquals(LessonsAllActivity.class.getName(), player.getComponent().getClassName());
        ArrayList<GeneralEntry> entries = (ArrayList<GeneralEntry>) player.getSerializableExtra("EXTRA_ENTRY_LIST");
        // The player gets the whole list plus a position, and the entry at that position must be
        // lesson 7. If the position extra were absent, the -1 default would make get throw instead
        // of passing.
        assertEquals(7, entries.get(player.getIntExtra("EXTRA_POSITION_ENTRY", -1)).getId());
        // Building the player from the same intent checks that it starts on these extras without
        // throwing.
        Robolectric.buildActivity(LessonsAllActivity.class, player).setup();
    }

    @Test
    public void noFavouriteLessonShowsTheEmptyState() {
        FavoriteLessonActivity favourites = openFromHome();
        waitFor("the empty state", () -> favourites.findViewById(R.id.ln_empty).getVisibility() == View.VISIBLE);
        // While the empty view is shown, the list itself must be GONE, not merely empty.
        assertEquals(View.GONE, favourites.findViewById(R.id.list_fav).getVisibility());
    }
}
