/*
 * Drives LessonActivity, the slide pager, with entries built the way the today list hands them
 * over. One test uses a text lesson whose slides, images and per-slide audio come from the server
 * into the cache. The others use a speaking lesson, where the microphone runs the speech
 * recogniser (or a recognition popup), scores the heard text in stars, saves them in BookMarkDB
 * and shows them again on reopen. The static helpers read pages out of the ViewPager2's inner
 * RecyclerView. They return null, "" or -1 until a page is laid out, so the waits simply keep
 * failing until it is.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import mivavo.lib.common.UtilStorage;

public class LessonActivityTest extends AppTest {

    /** The row the "lessons today" list hands over (lesson.db row 601: text slides with lesson audio). */
    static GeneralEntry lesson(int id, String title, int typeImageText) {
        GeneralEntry entry = new GeneralEntry();
        entry.setId(id);
        entry.setTitle(title);
        entry.setTypeImageText(typeImageText);
        // Type 6 is also the value savedStars filters saved rows on, so a scored slide is found
        // under this type.
        entry.setType(6);
        return entry;
    }

    static LessonActivity open(GeneralEntry entry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class);
        // The activity reads its lesson from the EXTRA_LESSON extra.
        intent.putExtra("EXTRA_LESSON", entry);
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    /** The page view the pager shows for a position, once it is laid out. */
    static View page(LessonActivity activity, int position) {
        // ViewPager2 holds its pages in a RecyclerView as its first child.
        // findViewHolderForAdapterPosition returns null for a position that is not currently
        // bound, such as a page that is not laid out.
        RecyclerView recycler = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.viewPager)).getChildAt(0);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String slideText(LessonActivity activity, int position) {
        View page = page(activity, position);
        // An empty string rather than null lets the startsWith checks in waits fail quietly until
        // the page exists.
        return page == null ? "" : ((TextView) page.findViewById(R.id.tv_txt)).getText().toString();
    }

    static boolean cached(String name) {
        // The tests treat a non-null result as meaning the named audio is in the lesson-today mp3
        // cache folder.
        return UtilStorage.getCacheFile(RuntimeEnvironment.getApplication(),
                "jalnotia.englishlistening/lessontoday/mp3", name) != null;
    }

    @Test
    public void lessonIsDownloadedAndItsSlidesPaged() {
        LessonActivity activity = open(lesson(601, "Present simple", 2));
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        TextView size = activity.findViewById(R.id.tv_size);

        // The slides count as loaded once the pager has an adapter. The counter then reads
        // position plus one over the count: 1/3 for the first of three slides.
        waitFor("the lesson's slides", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals("1/3", size.getText().toString());
        waitFor("the first slide's text", () -> slideText(activity, 0).startsWith("I work every day"));
        waitFor("the first slide's image", () -> ((ImageView) page(activity, 0).findViewById(R.id.imageView))
                .getDrawable() instanceof BitmapDrawable);
        // Cached slide audio is named by lesson id and 1-based slide number: 601_1.mp3 for the
        // first slide, 601_2.mp3 for the second.
        waitFor("the first slide's audio", () -> cached("601_1.mp3") && activity.audioStreamer != null
                && activity.audioStreamer.getMediaPlayer() != null && activity.audioStreamer.getMediaPlayer().isPlaying());

        // Passing false skips the smooth scroll, so the pager jumps straight to the second page.
        pager.setCurrentItem(1, false);
        waitFor("the second slide", () -> slideText(activity, 1).startsWith("She drinks coffee"));
        assertEquals("2/3", size.getText().toString());
        waitFor("the second slide's audio", () -> cached("601_2.mp3"));

        waitFor("the second slide playing", () -> activity.audioStreamer != null
                && activity.audioStreamer.getMediaPlayer() != null && activity.audioStreamer.getMediaPlayer().isPlaying());
        // One tap on the speed label should give 1.1x. The test checks this on the label and on
        // the MediaPlayer's PlaybackParams, within 0.001.
        activity.findViewById(R.id.tv_speedx).performClick();
        assertEquals("1.1x", ((TextView) activity.findViewById(R.id.tv_speedx)).getText().toString());
        assertEquals(1.1f, activity.audioStreamer.getMediaPlayer().getPlaybackParams().getSpeed(), 0.001f);
    }

    /** Lesson 602 of lesson.db: speaking slides "Hello", "Good morning", ... */
    static LessonActivity openSpeakingLesson() {
        LessonActivity activity = open(lesson(602, "Greetings in English", 1));
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Both the adapter and a bound page 0 are awaited, because the star count and the
        // microphone taps need the first slide laid out.
        waitFor("the speaking slides", () -> pager.getAdapter() != null && page(activity, 0) != null);
        assertEquals(5, pager.getAdapter().getItemCount());
        return activity;
    }

    /** How many stars the slide's page lights. */
    static int starsShown(LessonActivity activity, int position) {
        int[] ids = {R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5};
        View page = page(activity, position);
        if (page == null) {
            // -1 tells "no page yet" apart from a laid-out page with zero stars lit.
            return -1;
        }
        int on = 0;
        for (int id : ids) {
            ImageView star = page.findViewById(id);
            // The Robolectric shadow records the resource a drawable came from. A star counts as
            // lit only if it was made from ic_star_on.
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_on) {
                on++;
            }
        }
        return on;
    }

    static int savedStars(String title) {
        for (GeneralEntry saved : new BookMarkDB(RuntimeEnvironment.getApplication()).getAllExampleBookMark()) {
            // Returns the stars of the first saved type-6 row with this title. It returns 0 when
            // there is none, the same as an unscored slide.
            if (saved.getType() == 6 && saved.getTitle().equals(title)) {
                return saved.getStar();
            }
        }
        return 0;
    }

    /** Taps the microphone and waits until the platform recogniser listens; returns its request. */
    static Intent tapMicrophone(LessonActivity activity, Intent previous) {
        activity.findViewById(R.id.fr_speaker).performClick();
        // The new request must differ by reference from previous, so the second tap in a test is
        // not satisfied by the first request. With null, any request counts.
        waitFor("the recogniser listening", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != previous);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    }

    static Bundle heard(String... alternatives) {
        Bundle results = new Bundle();
        // RESULTS_RECOGNITION carries the alternatives in the order given. heard() with no
        // arguments yields an empty list.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        return results;
    }

    @Test
    public void spokenSlideIsScoredSavedAndShownAgain() {
        LessonActivity activity = openSpeakingLesson();
        activity.findViewById(R.id.fr_speaker).performClick();
        // Without RECORD_AUDIO, the first tap only requests the permission. The test then grants
        // it and taps again.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent request = tapMicrophone(activity, null);
        assertEquals("en-US", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The ready and RMS callbacks are fired before the results, in the order a real recogniser
        // would call them.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(6f);
        // Best alternative for "Hello": "hell", similarity 1 - 1/5 = 0.8, which is not above 0.8: 3 stars.
        recognizer.triggerOnResults(heard("hollow", "hell"));
        waitFor("the score", () -> "3 star".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, savedStars("Hello"));
        waitFor("the stars on the slide", () -> starsShown(activity, 0) == 3);

        // Finishing and reopening shows that the three stars come from the saved row, not from the
        // first activity's views.
        activity.finish();
        LessonActivity again = openSpeakingLesson();
        waitFor("the saved stars shown again", () -> starsShown(again, 0) == 3);
    }

    @Test
    public void emptyResultListensAgainAndScoresNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LessonActivity activity = openSpeakingLesson();
        Intent first = tapMicrophone(activity, null);

        // An empty result should make the activity listen again, seen as a new recogniser request
        // replacing the first.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard());
        Intent second = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertNotSame(first, second);
        // String.valueOf turns a missing toast into "null", so endsWith works whether or not a
        // toast was shown.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("star"));
        assertEquals(0, savedStars("Hello"));
    }

    @Test
    public void speakerErrorFallsBackToTheRecognitionPopup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This is the library's ReferenceControl, not the app's. It is set before opening, so the
        // microphone tap uses the startActivityForResult recognition popup instead of
        // SpeechRecognizer.
        mivavo.lib.controler.ReferenceControl.setSpeakerError(RuntimeEnvironment.getApplication(), true);
        LessonActivity activity = openSpeakingLesson();
        activity.findViewById(R.id.fr_speaker).performClick();

        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, popup.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello")));
        // "hello" against the slide "Hello" scores 5 stars, so the test expects letter case not to
        // count in the score.
        shadowOf(activity).receiveResult(popup, Activity.RESULT_OK, answer);
        assertEquals("5 star", ShadowToast.getTextOfLatestToast());
        assertEquals(5, savedStars("Hello"));
        // No SpeechRecognizer may have been created along this path.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
