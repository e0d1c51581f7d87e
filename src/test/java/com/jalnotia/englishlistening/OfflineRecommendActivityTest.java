/*
 * Opens OfflineRecommendActivity on the first level-1 story of list 18's database, the way
 * search's offline button passes it. It checks the title, download and playback of the audio, the
 * cached transcript, pausing, and favouriting.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OfflineRecommendActivityTest extends AppTest {

    private static boolean playing(OfflineRecommendActivity activity) {
        return activity.audioStreamer != null && activity.audioStreamer.getMediaPlayer() != null
                && activity.audioStreamer.getMediaPlayer().isPlaying();
    }

    @Test
    public void storyFromSearchDownloadsPlaysAndFavourites() throws Exception {
        // A level-1 story as search's offline button opens it.
        GeneralEntry story = ServedLists.db(18, "story_level1_v1.db").getVideoLessons().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineRecommendActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", story);
        OfflineRecommendActivity activity = Robolectric.buildActivity(OfflineRecommendActivity.class, intent).setup().get();

        assertEquals("The lost key", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        waitFor("audio of v1801", () -> playing(activity));
        // Story files are named by the video id, not by list number and id: v1801.mp3 in audiore
        // and v1801.txt in transcript.
        assertNotNull(ServedLists.file("audiore", "v1801.mp3"));
        TextView transcript = activity.findViewById(R.id.tv_transcript);
        // The transcript is loaded after the audio, so its text is waited for rather than read at
        // once.
        waitFor("transcript of v1801", () -> transcript.getText().toString().startsWith("The lost key"));
        assertNotNull(ServedLists.file("transcript", "v1801.txt"));

        activity.findViewById(R.id.img_play).performClick();
        assertFalse(playing(activity));

        activity.findViewById(R.id.img_favorite_video).performClick();
        // The story is saved as a favourite video and found by its video id among the favourite
        // videos, not the favourite lessons.
        assertEquals("v1801", new BookMarkDB(activity).getFavoriteVideos().get(0).getVideoId());
    }
}
