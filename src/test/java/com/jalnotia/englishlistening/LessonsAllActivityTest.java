/*
 * Drives LessonsAllActivity, the lesson player. It is opened on lists read from databases served
 * through ServedLists and positioned by EXTRA_POSITION_ENTRY, or on a single lesson passed as
 * EXTRA_LESSON_ENTRY. The tests follow audio from download to cache to playback, pausing, speed,
 * favouriting, Next and auto-next, a lesson whose audio is not served, the examples tab with its
 * saved translate mode, leaving during a download, and a track that has ended. Every audio check
 * goes through playing().
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class LessonsAllActivityTest extends AppTest {

    private static boolean playing(LessonsAllActivity activity) {
        // Each link may be null before audio is ready, so the check gives false then instead of
        // throwing.
        return activity.audioStreamer != null && activity.audioStreamer.getMediaPlayer() != null
                && activity.audioStreamer.getMediaPlayer().isPlaying();
    }

    @Test
    public void conversationListDownloadsPlaysWalksAndFavourites() throws Exception {
        // Rows come from list 11's database. Cached audio names are the list number, an underscore
        // and the lesson id, for example 11_1101.mp3 in audio1.
        ArrayList<GeneralEntry> entries = ServedLists.db(11, "conversation_level1_v1.db").getConversation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", entries);
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        LessonsAllActivity activity = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        TextView transcript = activity.findViewById(R.id.tv_transcript);

        // 1101 has no transcript in the DB: it comes as txtconversation/1101.txt; the audio lands in audio1.
        assertEquals("Hello, how are you?", title.getText().toString());
        waitFor("audio of 1101", () -> playing(activity));
        assertNotNull(ServedLists.file("audio1", "11_1101.mp3"));
        assertNotNull(ServedLists.file("txtconversation", "1101.txt"));
        assertTrue(transcript.getText().toString().startsWith("Hello, how are you?"));

        // The play button toggles: the first tap pauses and the next one resumes.
        activity.findViewById(R.id.img_play).performClick();
        assertFalse(playing(activity));
        // Playing again goes through the stored speed; a speed tap raises it and keeps playing.
        activity.findViewById(R.id.img_play).performClick();
        assertTrue(playing(activity));
        activity.findViewById(R.id.tv_speedx).performClick();
        assertEquals("1.1x", ((TextView) activity.findViewById(R.id.tv_speedx)).getText().toString());
        assertEquals(1.1f, activity.audioStreamer.getMediaPlayer().getPlaybackParams().getSpeed(), 0.01f);
        // The time label moving off 00:00 shows that progress is being reported while the track
        // plays.
        waitFor("the time shown", () -> !"00:00".equals(((TextView) activity.findViewById(R.id.tv_time)).getText().toString()));
        activity.findViewById(R.id.img_play).performClick();

        activity.findViewById(R.id.img_favorite).performClick();
        // Favouriting stores the lesson on screen, so exactly one favourite is saved, with id
        // 1101.
        ArrayList<GeneralEntry> favourites = new BookMarkDB(activity).getFavoriteLessons();
        assertEquals(1, favourites.size());
        assertEquals(1101, favourites.get(0).getId());

        // Next: 1102 carries its transcript and suggestion; its audio is fetched and plays.
        activity.findViewById(R.id.img_next).performClick();
        assertEquals("Introducing yourself", title.getText().toString());
        assertTrue(transcript.getText().toString().startsWith("A: Hi, I am Linh."));
        waitFor("audio of 1102", () -> playing(activity));
        assertNotNull(ServedLists.file("audio1", "11_1102.mp3"));

        // The end of the track moves on by itself (auto-next is on by default).
        waitFor("auto-next to 1103", () -> "At the coffee shop".equals(title.getText().toString()));

        // Leaving: no interstitial fills, so the screen closes, at most opening the other-app promotion
        // or the rating screen on the code's random roll.
        activity.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // The screen may start nothing, or one of the two promotion screens, depending on the
        // roll.
        assertTrue(shown == null || shown.getComponent().getClassName().equals(RatingJalnotiaAppActivity.class.getName())
                || shown.getComponent().getClassName().equals(AdmodJalnotiaAppActivity.class.getName()));
    }

    @Test
    public void lessonWhoseAudioIsNotServedShowsTheDownloadError() {
        // One lesson as search opens it; the server has no 299.mp3.
        GeneralEntry lesson = new GeneralEntry();
        lesson.setId(299);
        lesson.setType(2);
        lesson.setTitle("A lesson without audio");
        lesson.setTranscript("This lesson is read, not heard.");
        // The audio URL is Def.getUrlMp(2) followed by the id and ".mp3". Its cached name would be
        // 2_299.mp3 in audio2, which must stay absent after the failed download.
        lesson.setUrlAudio(Def.getUrlMp(2) + lesson.getId() + ".mp3");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", lesson);
        LessonsAllActivity activity = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();

        String error = activity.getString(R.string.error_downloading);
        waitFor("the download error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ServedLists.file("audio2", "2_299.mp3"));
        // With no audio, the play and next controls are hidden, but the entry's own transcript is
        // still shown.
        assertEquals(View.GONE, activity.findViewById(R.id.img_play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_next).getVisibility());
        assertEquals("This lesson is read, not heard.",
                ((TextView) activity.findViewById(R.id.tv_transcript)).getText().toString());
    }

    @Test
    public void advancedLessonListsItsExamplesAndKeepsTheTranslateMode() throws Exception {
        ArrayList<GeneralEntry> entries = ServedLists.db(2, "advanced1_v0.db").getAdvancedLessons();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", entries);
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        LessonsAllActivity activity = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();

        activity.findViewById(R.id.tab_example).performClick();
        ListView examples = activity.findViewById(R.id.list_vocab);
        waitFor("the examples of lesson 201", () -> examples.getAdapter() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_list_vocab).getVisibility());
        // Lesson 201 should list two examples, the first titled "climate".
        assertEquals(2, examples.getAdapter().getCount());
        assertEquals("climate", ((GeneralEntry) examples.getAdapter().getItem(0)).getTitle());

        activity.findViewById(R.id.radio_trans_dict).performClick();
        // A second activity from the same intent comes back with the dictionary option checked and
        // the sentence option unchecked, so the choice is stored rather than held in the first
        // activity.
        LessonsAllActivity again = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_trans_dict)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.radio_trans_sentence)).isChecked());
    }

    @Test
    public void leavingAfterADownloadWasCancelledByNextKeepsTheCachedAudio() throws Exception {
        ArrayList<GeneralEntry> entries = ServedLists.db(11, "conversation_level1_v1.db").getConversation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", entries);
        intent.putExtra("EXTRA_POSITION_ENTRY", 1);
        // Playing position 1 first caches 1102's audio, so the later Next lands on a lesson that
        // is already cached.
        LessonsAllActivity first = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        waitFor("audio of 1102", () -> playing(first));
        first.findViewById(R.id.img_back).performClick();

        // 1101's download is running when Next moves to 1102, whose audio is cached; then the user leaves.
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        LessonsAllActivity activity = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        while (activity.download == null) shadowOf(Looper.getMainLooper()).idle();
        while (!activity.isDownloading) Thread.sleep(5);
        activity.findViewById(R.id.img_next).performClick();
        activity.findViewById(R.id.img_back).performClick();
        // Cancelling 1101's download and then leaving must not delete the 1102 file that was
        // already cached.
        assertNotNull(ServedLists.file("audio1", "11_1102.mp3"));
    }

    @Test
    public void afterATrackEndsWithoutReplayOrAutoNextTheTranslatorDoesNotRestartIt() throws Exception {
        // With both switched off, the end of the track leaves the player stopped on the same
        // lesson.
        ReferenceControl.setAutoNext(RuntimeEnvironment.getApplication(), false);
        ReferenceControl.setReplay(RuntimeEnvironment.getApplication(), false);
        ArrayList<GeneralEntry> entries = ServedLists.db(11, "conversation_level1_v1.db").getConversation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_ENTRY_LIST", entries);
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        LessonsAllActivity activity = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        waitFor("audio of 1101", () -> playing(activity));
        waitFor("the end of the track", () -> !playing(activity));

        // Tapping the translate button after the track has finished must not start playback again.
        activity.findViewById(R.id.img_combo_translate).performClick();
        assertFalse(playing(activity));
    }
}
