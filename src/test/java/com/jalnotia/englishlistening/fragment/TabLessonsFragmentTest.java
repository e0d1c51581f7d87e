/*
 * Runs with the vi qualifier and checks the lessons tab: its three cards appear and each row's
 * quick-fix counter in ReferenceControl reaches 1. A stale lesson file is deleted on the first
 * load but kept on a second Home. The first item of each row opens LessonActivity or
 * LessonChemActivity, or, for the entertainment row, the see-all list with EXTRA_LESSON 15.
 */
package com.jalnotia.englishlistening.fragment;

import static com.jalnotia.englishlistening.fragment.TabLastUpdateFragmentTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.LessonActivity;
import com.jalnotia.englishlistening.LessonChemActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.controller.ReferenceControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@Config(qualifiers = "vi")
public class TabLessonsFragmentTest extends AppTest {
    @Test
    public void lessonsTabShowsItsThreeRowsOpensThemAndRunsTheQuickFix() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An empty file at the lesson_601.db path, used to observe whether a quick fix deletes
        // stored lesson data.
        File stale = new File(home.getExternalFilesDir(null), "jalnotia.englishlistening/lessontoday/data/lesson_601.db");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        assertTrue(Launcher.shown(home, R.id.tab_header_lesson));
        home.findViewById(R.id.tab_header_lesson).performClick();
        // The wait includes the three counters so the stale-file check below runs after all quick
        // fixes have been recorded.
        waitFor("the three rows and their three quick fixes", () -> Launcher.shown(home, R.id.cv_lesson)
                && Launcher.shown(home, R.id.cv_chem_stories) && Launcher.shown(home, R.id.cv_entertainment)
                && ReferenceControl.getQuickFixLesson(home) == 1 && ReferenceControl.getQuickFixEntertainment(home) == 1
                && ReferenceControl.getQuickFixChemStories(home) == 1);
        assertFalse(stale.exists());

        // A level that is already stored wipes nothing on the next load.
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        again.findViewById(R.id.tab_header_lesson).performClick();
        // AsyncTask's shared pool is cast to ThreadPoolExecutor so the wait can check that no task
        // is running or queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the three rows and their quick-fix checks", () -> Launcher.shown(again, R.id.cv_lesson)
                && Launcher.shown(again, R.id.cv_chem_stories) && Launcher.shown(again, R.id.cv_entertainment)
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs results posted back to the main thread by those tasks before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The file surviving shows that counters already at 1 stopped a second deletion.
        assertTrue(stale.exists());

        // Clicks go to the first Home, whose rows are still laid out; earlier started activities
        // are dropped first.
        shadowOf(home).clearNextStartedActivities();
        laidOut(home.findViewById(R.id.recyclerLesson)).getChildAt(0).findViewById(R.id.ln_item).performClick();
        assertEquals(LessonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        laidOut(home.findViewById(R.id.recyclerChemStories)).getChildAt(0).findViewById(R.id.ln_item).performClick();
        assertEquals(LessonChemActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Entertainment not owned: the row opens its see-all list.
        laidOut(home.findViewById(R.id.recyclerEntertainment)).getChildAt(0).findViewById(R.id.ln_item).performClick();
        Intent entertainment = shadowOf(home).getNextStartedActivity();
        assertEquals(ReplaceFragmentGeneralActivity.class.getName(), entertainment.getComponent().getClassName());
        assertEquals(15, entertainment.getIntExtra("EXTRA_LESSON", 0));
    }
}
