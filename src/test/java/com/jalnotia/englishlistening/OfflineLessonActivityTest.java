/*
 * Opens OfflineLessonActivity on the first reading row of list 21's database, the way search's
 * offline button passes a lesson. It follows the lesson through download, caching and playback,
 * the English transcript and suggestion text, a pause and resume, and favouriting. playing() gives
 * false until both the streamer and its MediaPlayer exist and are playing.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OfflineLessonActivityTest extends AppTest {

    private static boolean playing(OfflineLessonActivity activity) {
        return activity.audioStreamer != null && activity.audioStreamer.getMediaPlayer() != null
                && activity.audioStreamer.getMediaPlayer().isPlaying();
    }

    @Test
    public void readingFromSearchDownloadsPlaysSuggestsAndFavourites() throws Exception {
        // A reading lesson as search's offline button opens it.
        GeneralEntry reading = ServedLists.db(21, "reading_v0.db").getReading().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineLessonActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", reading);
        OfflineLessonActivity activity = Robolectric.buildActivity(OfflineLessonActivity.class, intent).setup().get();

        waitFor("audio of reading 2101", () -> playing(activity));
        // Reading audio is cached as list number, underscore and id: 21_2101.mp3 in audioreading.
        assertNotNull(ServedLists.file("audioreading", "21_2101.mp3"));
        TextView transcript = activity.findViewById(R.id.tv_transcript);
        TextView suggest = activity.findViewById(R.id.tv_suggest);
        waitFor("transcript and suggestion of 2101", () -> transcript.getText().toString().startsWith("A day at the market")
                && suggest.getText().toString().startsWith("Key sentence:"));
        // The English transcript is cached separately as id plus "_en.txt" under txtreading.
        assertNotNull(ServedLists.file("txtreading", "2101_en.txt"));
        // Once a suggestion is loaded, its icon is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_suggest).getVisibility());

        activity.findViewById(R.id.img_play).performClick();
        assertFalse(playing(activity));
        // A second tap on play resumes the same track.
        activity.findViewById(R.id.img_play).performClick();
        assertTrue(playing(activity));

        activity.findViewById(R.id.img_favorite_video).performClick();
        // The favourite is saved as a lesson, so it appears in BookMarkDB's favourite lessons
        // under id 2101.
        assertEquals(2101, new BookMarkDB(activity).getFavoriteLessons().get(0).getId());
    }
}
