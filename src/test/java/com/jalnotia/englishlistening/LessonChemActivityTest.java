/*
 * Opens LessonChemActivity on a list of three stories at position 1. It checks that this story's
 * text, image and audio arrive, that the audio plays, and that both the audio and the transcript
 * land in the lesson-chem cache folders.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mivavo.lib.common.UtilStorage;

public class LessonChemActivityTest extends AppTest {

    @Test
    public void storyImageTextAndAudioComeFromTheServerAndPlay() {
        // The rows of lesson_chem.db as the chem list holds them (type 16, only _id read), opened at the second.
        ArrayList<GeneralEntry> stories = new ArrayList<>();
        // Ids run 1616, 1615, 1614 in that order, so position 1 is story 1615.
        for (int id = 1616; id > 1613; id--) {
            GeneralEntry story = new GeneralEntry();
            story.setId(id);
            story.setType(16);
            stories.add(story);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonChemActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", stories);
        intent.putExtra("EXTRA_POSITION_ENTRY", 1);
        LessonChemActivity activity = Robolectric.buildActivity(LessonChemActivity.class, intent).setup().get();

        TextView text = activity.findViewById(R.id.tv_txt);
        // The text starts with "Story 15" and a line break, and the waits expect the audio and
        // image to arrive as well.
        waitFor("the story text", () -> text.getText().toString().startsWith("Story 15\n"));
        waitFor("the story image", () -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()
                instanceof BitmapDrawable);
        waitFor("the story audio playing", () -> activity.audioStreamer != null
                && activity.audioStreamer.getMediaPlayer() != null && activity.audioStreamer.getMediaPlayer().isPlaying());
        // Both cache files are named by story id, 1615.mp3 and 1615.txt.
        assertTrue(UtilStorage.getCacheFile(activity, "jalnotia.englishlistening/lessonchem/mp3", "1615.mp3") != null);
        assertTrue(UtilStorage.getCacheFile(activity, "jalnotia.englishlistening/lessonchem/transcript", "1615.txt") != null);
    }
}
