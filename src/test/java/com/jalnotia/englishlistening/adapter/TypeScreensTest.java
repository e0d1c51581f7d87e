/*
 * Checks that rows on Home and in search start the activity that matches their content type.
 * tapFirst clicks a view in the first child of a laid-out recycler. tapFirstOfType scans the
 * search list for the first entry of a type, optionally requiring an empty video id, and clicks
 * that entry. Both clear earlier started intents first and return the class of the next one, so
 * each assertion sees only its own click.
 */
package com.jalnotia.englishlistening.adapter;

import static com.jalnotia.englishlistening.fragment.TabLastUpdateFragmentTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.CommunicationActivity;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.OfflineLessonActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.VideoRecommendActivity;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;

/** Which screen a row opens is decided by its content type. */
public class TypeScreensTest extends AppTest {
    @Test
    public void latestRowsOpenTheScreenOfTheirType() {
        HomeActivity home = Launcher.home();
        waitFor("the six rows", () -> Launcher.shown(home, R.id.cardview10));
        assertEquals(LessonsAllActivity.class, tapFirst(home, R.id.recycler3, R.id.item_recommend));     // pronunciation 22
        assertEquals(CommunicationActivity.class, tapFirst(home, R.id.recycler4, R.id.item_recommend));  // communication 20
        assertEquals(VideoRecommendActivity.class, tapFirst(home, R.id.recycler10, R.id.item_recommend)); // movies 14
        assertEquals(VideoRecommendActivity.class, tapFirst(home, R.id.recycler1, R.id.img_video));     // a video icon
    }

    @Test
    public void searchResultsOpenTheScreenOfTheirType() {
        HomeActivity home = Launcher.home();
        waitFor("the six rows", () -> Launcher.shown(home, R.id.cardview10));
        home.findViewById(R.id.ic_search).performClick();
        waitFor("the merged lessons", () -> Launcher.shown(home, R.id.lv_lessons_search));
        ListView list = home.findViewById(R.id.lv_lessons_search);
        assertEquals(CommunicationActivity.class, tapFirstOfType(home, list, 20, true));
        // Type 22 opens LessonsAllActivity from the home row but OfflineLessonActivity from a
        // search result.
        assertEquals(OfflineLessonActivity.class, tapFirstOfType(home, list, 22, true));
        assertEquals(VideoRecommendActivity.class, tapFirstOfType(home, list, 3, true));   // online
        assertEquals(LessonsAllActivity.class, tapFirstOfType(home, list, 1, false));      // the default branch, no video id
    }

    private static Class<?> tapFirst(HomeActivity home, int recycler, int view) {
        shadowOf(home).clearNextStartedActivities();
        laidOut(home.findViewById(recycler)).getChildAt(0).findViewById(view).performClick();
        return classOf(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static Class<?> tapFirstOfType(HomeActivity home, ListView list, int type, boolean withVideo) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            GeneralEntry entry = (GeneralEntry) list.getAdapter().getItem(i);
            // With withVideo false, only an entry whose video id is empty qualifies. With true,
            // any entry of the type matches, including ones without a video.
            if (entry.getType() == type && (withVideo || entry.getVideoId().isEmpty())) {
                View row = list.getAdapter().getView(i, null, list);
                shadowOf(home).clearNextStartedActivities();
                // Each result row is built fresh from the adapter and clicked on its item view,
                // not through the ListView's item-click path.
                row.findViewById(R.id.item_search).performClick();
                return classOf(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // Reached only when no entry passes the filter, so missing data fails here with the type
        // named rather than on a null intent later.
        throw new AssertionError("no search result of type " + type);
    }

    /**
     * Turns the started component's name back into a Class so assertions compare classes. An
     * unknown name fails the test.
     */
    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
