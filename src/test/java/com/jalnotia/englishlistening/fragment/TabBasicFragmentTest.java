/*
 * Opens the basic tab and waits for its fragment and three cards. It then checks that the second
 * grammar item opens LessonsAllActivity at its own position, and that the card-2 see-all opens the
 * general list screen with EXTRA_LESSON 11.
 */
package com.jalnotia.englishlistening.fragment;

import static com.jalnotia.englishlistening.fragment.TabLastUpdateFragmentTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;

import org.junit.Test;

public class TabBasicFragmentTest extends AppTest {
    @Test
    public void basicTabShowsGrammarConversationAndStoriesAndOpensThem() {
        HomeActivity home = Launcher.home();
        home.findViewById(R.id.ic_tab_basic).performClick();
        waitFor("the three rows", () -> home.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TabBasicFragment
                && Launcher.shown(home, R.id.cardview1) && Launcher.shown(home, R.id.cardview2) && Launcher.shown(home, R.id.cardview3));
        RecyclerView grammar = laidOut(home.findViewById(R.id.recycler1));
        // Cleared after layout so getNextStartedActivity returns the intent from the click below.
        shadowOf(home).clearNextStartedActivities();
        // Child 1 is clicked so the expected position 1 shows the intent carries the clicked
        // index, not a default of 0 or the -1 fallback.
        grammar.getChildAt(1).findViewById(R.id.item_general).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(LessonsAllActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("EXTRA_POSITION_ENTRY", -1));

        home.findViewById(R.id.ln_view_details_card2).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals(ReplaceFragmentGeneralActivity.class.getName(), seeAll.getComponent().getClassName());
        assertEquals(11, seeAll.getIntExtra("EXTRA_LESSON", 0));
    }
}
