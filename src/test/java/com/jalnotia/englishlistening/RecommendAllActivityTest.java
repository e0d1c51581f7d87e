/*
 * Robolectric test of RecommendAllActivity, opened with the video lessons read from a served
 * content DB as a list and a start index. Through the player controls, it checks that the first
 * entry's mp3 and transcript are cached and shown, that the play button pauses, that the favourite
 * button toggles a bookmark, and that the next button moves to the second entry. The helper for
 * playback state reads the activity's audioStreamer field directly.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class RecommendAllActivityTest extends AppTest {

    /**
     * Both the streamer and its MediaPlayer may still be null before the audio has been fetched,
     * so each is checked before isPlaying.
     */
    private static boolean playing(RecommendAllActivity activity) {
        return activity.audioStreamer != null && activity.audioStreamer.getMediaPlayer() != null
                && activity.audioStreamer.getMediaPlayer().isPlaying();
    }

    @Test
    public void videoListFindsTheMp3PlaysWalksAndFavourites() throws Exception {
        // ServedLists copies the served file into the app's data folder under the type's DB name,
        // then reads it through ListeningDB.
        ArrayList<GeneralEntry> entries = ServedLists.db(3, "recommend_v2.db").getVideoLessons();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendAllActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", entries);
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        RecommendAllActivity activity = Robolectric.buildActivity(RecommendAllActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        TextView transcript = activity.findViewById(R.id.tv_transcript);

        // v301: the mp3 named in v301_url.txt is cached in audiore/, the transcript in transcript/.
        assertEquals("How to order coffee in English", title.getText().toString());
        // Playback begins only after the mp3 has been found and cached, so this wait comes before
        // the file checks.
        waitFor("audio of v301", () -> playing(activity));
        assertNotNull(ServedLists.file("audiore", "v301.mp3"));
        // Once the mp3 is cached, no v301_url.txt is expected under youtube/mp3urltxt.
        assertNull(ServedLists.file("youtube/mp3urltxt", "v301_url.txt"));
        waitFor("transcript of v301", () -> transcript.getText().toString().startsWith("How to order coffee in English"));
        assertNotNull(ServedLists.file("transcript", "v301.txt"));

        // The check runs right after the click, with no wait, so the pause must take effect
        // synchronously.
        activity.findViewById(R.id.img_play).performClick();
        assertFalse(playing(activity));

        activity.findViewById(R.id.img_favorite).performClick();
        ArrayList<GeneralEntry> favourites = new BookMarkDB(activity).getFavoriteVideos();
        // One favourite is expected after a single tap on the first entry.
        assertEquals(1, favourites.size());
        assertEquals("v301", favourites.get(0).getVideoId());

        // The title and transcript are asserted without waiting, so the next button has to show
        // them at once; only the audio is waited for.
        activity.findViewById(R.id.img_next).performClick();
        assertEquals("Small talk at work", title.getText().toString());
        assertTrue(transcript.getText().toString().startsWith("A: How was your weekend?"));
        waitFor("audio of v302", () -> playing(activity));
        assertNotNull(ServedLists.file("audiore", "v302.mp3"));

        // Two taps on v302 add and then remove its bookmark, which leaves only v301: the count
        // stays 1.
        activity.findViewById(R.id.img_favorite).performClick();
        activity.findViewById(R.id.img_favorite).performClick();
        assertEquals(1, new BookMarkDB(activity).getFavoriteVideos().size());
    }
}
