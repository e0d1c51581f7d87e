/*
 * Robolectric tests of ReplaceFragmentGeneralActivity, the list screen reached from a home row.
 * seeAll starts it with an EXTRA_LESSON type, waits for the list, and checks which fragment sits
 * under the tag "fragment" and how many rows it has. tapFirst then clicks a view in the first row
 * and reports which activity was started. The advanced case reaches the screen through
 * HomeActivity's tab and card instead of a hand-built intent.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalnotia.englishlistening.fragment.TabAdvancedDetailFragment;
import com.jalnotia.englishlistening.fragment.TabAdvancedFragment;
import com.jalnotia.englishlistening.fragment.TabBasicDetailFragment;
import com.jalnotia.englishlistening.fragment.TabConversationDetailFragment;
import com.jalnotia.englishlistening.fragment.TabInterestingLessonsFragment;
import com.jalnotia.englishlistening.fragment.TabLessonsDetailFragment;
import com.jalnotia.englishlistening.fragment.TabVideoLessonsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** "See all": each type a home row hands on opens its list, and the first row opens the screen its type leads to. */
public class ReplaceFragmentGeneralActivityTest extends AppTest {

    /**
     * Type 3 is expected to list exactly 16 rows, and its first row's recommend view opens
     * RecommendAllActivity.
     */
    @Test
    public void videoTypesListInTabVideoLessonsAndOpenTheVideoPlayer() {
        ReplaceFragmentGeneralActivity seeAll = seeAll(3, TabVideoLessonsFragment.class, 16);
        assertEquals(RecommendAllActivity.class.getName(), tapFirst(seeAll, R.id.item_recommend));
    }

    /**
     * Launcher.home() runs before this list is opened, and the row count is left unchecked with
     * -1.
     */
    @Test
    public void basicListsTheBundledLessonsInTabBasicDetail() {
        Launcher.home();
        ReplaceFragmentGeneralActivity seeAll = seeAll(1, TabBasicDetailFragment.class, -1);
        assertEquals(LessonsAllActivity.class.getName(), tapFirst(seeAll, R.id.item_general));
    }

    @Test
    public void advancedListsTheDownloadedLessonsInTabAdvancedDetail() {
        // The advanced path is the one a user takes: the tab click swaps in TabAdvancedFragment,
        // and the test waits until card 4 is shown before tapping its details.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ic_tab_advanced).performClick();
        waitFor("the advanced row", () -> home.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TabAdvancedFragment
                && Launcher.shown(home, R.id.cardview4));
        home.findViewById(R.id.ln_view_details_card4).performClick();
        // The screen is built from the exact intent that home started, so whatever extras home
        // puts there are what the list receives.
        ReplaceFragmentGeneralActivity seeAll = Robolectric.buildActivity(ReplaceFragmentGeneralActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Only a non-null adapter is awaited here, not a row count; the row count is left
        // unchecked in this case.
        waitFor("the list", () -> list(seeAll).getAdapter() != null);
        assertEquals(TabAdvancedDetailFragment.class, seeAll.getSupportFragmentManager().findFragmentByTag("fragment").getClass());
        assertEquals(LessonsAllActivity.class.getName(), tapFirst(seeAll, R.id.item_general));
    }

    @Test
    public void lessonsListInTabLessonsDetailAndOpenTheSlideLesson() {
        // Type 6 also expects 16 rows, but its row view is ln_item, and the first row opens
        // LessonActivity.
        ReplaceFragmentGeneralActivity seeAll = seeAll(6, TabLessonsDetailFragment.class, 16);
        assertEquals(LessonActivity.class.getName(), tapFirst(seeAll, R.id.ln_item));
    }

    @Test
    public void interestingListsInTabInterestingLessonsAndOpensTheAudioPlayer() {
        // Type 7 rows are tapped on item_recommend, type 12 rows on item_general, and both open
        // LessonsAllActivity.
        ReplaceFragmentGeneralActivity seeAll = seeAll(7, TabInterestingLessonsFragment.class, -1);
        assertEquals(LessonsAllActivity.class.getName(), tapFirst(seeAll, R.id.item_recommend));
    }

    @Test
    public void conversationsListInTabConversationDetailAndOpenTheAudioPlayer() {
        ReplaceFragmentGeneralActivity seeAll = seeAll(12, TabConversationDetailFragment.class, -1);
        assertEquals(LessonsAllActivity.class.getName(), tapFirst(seeAll, R.id.item_general));
    }

    /** Starts the screen as a home row's "see all" does; rows is the expected count, or -1 for any. */
    public static ReplaceFragmentGeneralActivity seeAll(int type, Class<?> fragment, int rows) {
        // The intent carries only the type, as a home row's button would send it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplaceFragmentGeneralActivity.class);
        intent.putExtra("EXTRA_LESSON", type);
        ReplaceFragmentGeneralActivity seeAll = Robolectric.buildActivity(ReplaceFragmentGeneralActivity.class, intent).setup().get();
        // The wait needs at least one row, because tapFirst later asks the adapter for row 0.
        waitFor("the list", () -> list(seeAll).getAdapter() != null && list(seeAll).getAdapter().getCount() > 0);
        // The fragment is looked up by the tag "fragment", so the screen must add its list
        // fragment under that tag.
        assertEquals(fragment, seeAll.getSupportFragmentManager().findFragmentByTag("fragment").getClass());
        if (rows >= 0) assertEquals(rows, list(seeAll).getAdapter().getCount());
        return seeAll;
    }

    /**
     * Every list fragment checked here has to put its ListView under R.id.listcategory.
     */
    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.listcategory);
    }

    /** Taps the first row the list's adapter builds and returns the screen it started. */
    static String tapFirst(Activity activity, int item) {
        // The adapter builds row 0 afresh with no recycled view, so the click works even if the
        // ListView has not laid the row out.
        ListAdapter adapter = list(activity).getAdapter();
        // Clearing the queue first makes the returned intent the one this click started, not one
        // left from setup. If the click starts nothing, the null answer makes the call fail.
        shadowOf(activity).clearNextStartedActivities();
        adapter.getView(0, null, list(activity)).findViewById(item).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
