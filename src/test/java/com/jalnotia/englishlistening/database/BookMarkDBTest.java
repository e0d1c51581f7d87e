/*
 * Adds one favourite lesson (id 7, type 2) to a BookMarkDB built on the Robolectric application,
 * removes it again with removeFavoriteLesson, and expects getFavoriteLessons to return an empty
 * list afterwards.
 */
package com.jalnotia.englishlistening.database;

import static org.junit.Assert.assertTrue;

import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookMarkDBTest {
    @Test
    public void aRemovedFavouriteLessonIsNoLongerListed() {
        BookMarkDB db = new BookMarkDB(RuntimeEnvironment.getApplication());
        GeneralEntry lesson = new GeneralEntry();
        lesson.setId(7);
        lesson.setType(2);
        lesson.setTitle("At the airport");
        lesson.setFavorite(true);
        db.addLessonBookmark(lesson);

        db.removeFavoriteLesson(lesson);
        assertTrue(db.getFavoriteLessons().isEmpty());
    }
}
