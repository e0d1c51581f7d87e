/*
 * Drives Home's search box: once the home rows load, it opens search, types queries into the text
 * field and checks the merged lesson list that results. Matching is on the title and ignores case.
 * An empty query restores the full count and hides the clear icon, and a result row shows its own
 * title. The last step drops the network and checks that tapping a matched row opens the offline
 * video screen.
 */
package com.jalnotia.englishlistening.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.OfflineRecommendActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;

public class SearchAdapterTest extends AppTest {
    @Test
    public void typingFiltersTheMergedLessonsByTitleAndATapOpensTheResult() {
        HomeActivity home = Launcher.home();
        waitFor("the latest rows", () -> Launcher.shown(home, R.id.cardview10));
        home.findViewById(R.id.ic_search).performClick();
        ListView list = home.findViewById(R.id.lv_lessons_search);
        waitFor("the merged lessons", () -> Launcher.shown(home, R.id.lv_lessons_search));
        // The unfiltered count lets later waits tell that the filter ran and then was undone.
        int all = list.getAdapter().getCount();
        EditText search = home.findViewById(R.id.edtsearch);

        // Upper-case input checked against lower-cased titles shows that the match ignores case.
        search.setText("COFFEE");
        waitFor("the filtered list", () -> list.getAdapter().getCount() < all);
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((GeneralEntry) list.getAdapter().getItem(i)).getTitle().toLowerCase().contains("coffee"));
        }
        assertTrue(Launcher.shown(home, R.id.ic_delete));

        search.setText("no such title");
        waitFor("no match", () -> list.getAdapter().getCount() == 0);
        search.setText("");
        waitFor("the whole list again", () -> list.getAdapter().getCount() == all);
        assertFalse(Launcher.shown(home, R.id.ic_delete));

        search.setText("order coffee");
        // The two-word query narrows the list to one row, whose type must be 3 and whose bound
        // title must match the entry.
        waitFor("one result", () -> list.getAdapter().getCount() == 1);
        GeneralEntry result = (GeneralEntry) list.getAdapter().getItem(0);
        assertEquals(3, result.getType());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(result.getTitle(), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        // Offline, a shorts result opens the offline video screen.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network is already gone when this row is built and clicked, so the click takes the
        // offline branch.
        search.setText("grateful");
        waitFor("the shorts result", () -> list.getAdapter().getCount() == 1);
        // Earlier starts are cleared so the next started intent is the one from this click.
        shadowOf(home).clearNextStartedActivities();
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_search).performClick();
        assertEquals(OfflineRecommendActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
