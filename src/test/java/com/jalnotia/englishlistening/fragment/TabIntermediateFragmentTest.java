/*
 * Writes a two-lesson conversation database into the app's files folder before opening the
 * intermediate tab. It then checks that the first row shows just those two lessons and that items
 * of both rows open their lesson screens. It also checks that the card-2 see-all passes
 * EXTRA_LESSON 19.
 */
package com.jalnotia.englishlistening.fragment;

import static com.jalnotia.englishlistening.fragment.TabLastUpdateFragmentTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class TabIntermediateFragmentTest extends AppTest {
    @Test
    public void intermediateTabShowsConversationAndStoriesAndOpensThem() {
        // Home is built first so its getExternalFilesDir gives the folder where the cached file is
        // placed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A fresh cached conversation list of two lessons, fewer than the row's four places.
        File cached = new File(home.getExternalFilesDir(null), "jalnotia.englishlistening/data/conversation_level2_v1.db");
        cached.getParentFile().mkdirs();
        // Try-with-resources closes the database so the rows are written and the file released
        // before the tab opens it.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cached, null)) {
            // Only _id, no and title are filled below; the other columns stay null.
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, transcript TEXT, time TEXT, video_id TEXT, suggest TEXT, suggest_vi TEXT)");
            db.execSQL("INSERT INTO data(_id, no, title) VALUES (?, ?, ?), (?, ?, ?)", new Object[]{1201, 2, "At the hotel", 1202, 1, "At the doctor"});
        }
        home.findViewById(R.id.ic_tab_conversation).performClick();
        waitFor("the two rows", () -> home.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TabIntermediateFragment
                && Launcher.shown(home, R.id.cardview1) && Launcher.shown(home, R.id.cardview2));
        // Drops earlier started activities so each check sees only the intent from its own click.
        shadowOf(home).clearNextStartedActivities();
        // Two children confirm the row took its lessons from the cached file written above.
        assertEquals(2, laidOut(home.findViewById(R.id.recycler1)).getChildCount());
        laidOut(home.findViewById(R.id.recycler1)).getChildAt(0).findViewById(R.id.item_general).performClick();
        assertEquals(LessonsAllActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        laidOut(home.findViewById(R.id.recycler2)).getChildAt(0).findViewById(R.id.item_recommend).performClick();
        assertEquals(RecommendAllActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.ln_view_details_card2).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals(ReplaceFragmentGeneralActivity.class.getName(), seeAll.getComponent().getClassName());
        assertEquals(19, seeAll.getIntExtra("EXTRA_LESSON", 0));
    }
}
