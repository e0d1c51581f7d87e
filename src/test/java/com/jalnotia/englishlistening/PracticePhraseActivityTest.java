/*
 * Robolectric tests of PracticePhraseActivity, each started with an intent that carries a phrase
 * list and a start index. A speaker tap takes one of three paths: it asks for the microphone
 * permission, starts the in-app SpeechRecognizer, or, once a speaker error is stored, opens the
 * system recognizer for a result. Either recognizer's answer is scored, and the tests read the
 * stars and the pronunciation back from BookMarkDB. Each test builds its own activity, and the
 * permission and speaker-error state is set before the taps that depend on it.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilStorage;
import mivavo.lib.controler.ReferenceControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

public class PracticePhraseActivityTest extends AppTest {

    /**
     * Builds a list item that differs from its neighbours only in id and title; every phrase in
     * these tests shares the same type value.
     */
    private static GeneralEntry phrase(int id, String title) {
        GeneralEntry entry = new GeneralEntry();
        entry.setId(id);
        entry.setTitle(title);
        entry.setType(20);
        return entry;
    }

    /**
     * Speaking the shown phrase is scored in stars and saved; its audio comes from the server; a single
     * word gets its served IPA, saved too.
     */
    @Test
    public void spokenPhraseIsScoredAndSaved() {
        // The permission is granted before setup, so the first speaker tap starts listening.
        // Without it, the tap only requests the permission, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // As WordsAdapter sends a row tap: the topic's phrases and the tapped index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticePhraseActivity.class);
        // An ArrayList goes into the intent as a Serializable extra, so GeneralEntry must stay
        // serializable for the screen to receive the list.
        intent.putExtra("EXTRA_PHRASE_LIST_DATA", new ArrayList<>(Arrays.asList(
                phrase(1, "Hello"), phrase(2, "Good morning"), phrase(3, "How are you?"))));
        // Index 0 makes "Hello" the first phrase shown. Being a single word, it is the one whose
        // IPA gets fetched.
        intent.putExtra("EXTRA_POSITION_ENTRY", 0);
        PracticePhraseActivity activity = Robolectric.buildActivity(PracticePhraseActivity.class, intent).setup().get();

        TextView pronounce = activity.findViewById(R.id.tv_pronounce);
        // The check is an exact match on the served IPA text, so it holds only once the server's
        // answer has reached the view.
        waitFor("the IPA of Hello", () -> "/həˈloʊ/".equals(pronounce.getText().toString()));

        // The right-hand button advances from index 0 to index 1, so "Good morning" becomes the
        // current phrase for the steps that follow.
        activity.findViewById(R.id.img_hand_right).performClick();
        waitFor("the next phrase", () -> "Good morning".equals(
                ((TextView) activity.findViewById(R.id.tvenglish)).getText().toString()));

        // The phrase's dictionary mp3 comes from the server into the phrase cache.
        activity.findViewById(R.id.img_play_sound).performClick();
        // The cache name comes from the title: "Good morning" is lower-cased and its space becomes
        // an underscore, giving good_morning.mp3. getCacheFile answers null until the download is
        // written.
        waitFor("the phrase audio", () -> UtilStorage.getCacheFile(activity,
                "jalnotia.englishlistening/phrase/lessontoday/mp3", "good_morning.mp3") != null);

        // With the permission granted and no stored speaker error, the tap creates an in-app
        // recognizer, which Robolectric's shadow records as the latest.
        activity.findViewById(R.id.fr_speaker).performClick();
        waitFor("listening", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        // Two candidates are given, in the recognizer's result format; the first one matches the
        // phrase apart from case.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("good morning", "could morning")));
        // The shadow is needed to deliver results, because a real recognizer would wait for audio.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnResults(results);
        // Idling the main looper runs the work the result callback posted, including the bookmark
        // save, before the database is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The sentinels -1 and null make the assertions fail when no bookmark with that title was
        // saved.
        int stars = -1;
        String hello = null;
        // One scan collects both phrases: the scored one and "Hello", whose IPA was stored while
        // it was shown.
        for (GeneralEntry saved : new BookMarkDB(activity).getAllExampleBookMark()) {
            if (saved.getTitle().equals("Good morning")) stars = saved.getStar();
            if (saved.getTitle().equals("Hello")) hello = saved.getPronounce();
        }
        assertEquals(5, stars);
        assertEquals("/həˈloʊ/", hello);
    }

    /**
     * Without the microphone permission a tap only asks for it. Once the in-app recognizer has failed
     * (the stored speaker error), a tap opens the system recognizer and its answer is scored and saved.
     */
    @Test
    public void systemRecognizerIsUsedAfterTheInAppOneFailed() {
        // No permission is granted in this test, so the first tap can only lead to a permission
        // request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticePhraseActivity.class);
        intent.putExtra("EXTRA_PHRASE_LIST_DATA", new ArrayList<>(Arrays.asList(
                phrase(1, "Thank you very much"), phrase(2, "No problem"))));
        // Index 1 opens on "No problem", the last of the two phrases.
        intent.putExtra("EXTRA_POSITION_ENTRY", 1);
        PracticePhraseActivity activity = Robolectric.buildActivity(PracticePhraseActivity.class, intent).setup().get();

        // Without RECORD_AUDIO, the tap requests it and starts nothing; the first requested
        // permission is checked.
        activity.findViewById(R.id.fr_speaker).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The stored speaker-error flag makes the next tap choose the system recognizer over the
        // in-app one.
        ReferenceControl.setSpeakerError(activity, true);
        activity.findViewById(R.id.fr_speaker).performClick();
        // The system recognizer is started for a result, so it is read from the queue of
        // activities started for result, not from the plain started ones.
        ShadowActivity.IntentForResult popup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, popup.intent.getAction());

        Intent answer = new Intent();
        answer.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("no problems")));
        // The answer "no problems" differs from the phrase by case and a trailing s, yet it still
        // has to earn 5 stars.
        shadowOf(activity).receiveResult(popup.intent, Activity.RESULT_OK, answer);
        assertEquals(5, savedStars(activity, "No problem"));
    }

    /** Opened without a phrase list, the screen closes on back while online. */
    @Test
    public void screenWithoutAPhraseListClosesOnBack() {
        // The activity is built without an intent, so it has no phrase list and no position extra.
        PracticePhraseActivity activity = Robolectric.buildActivity(PracticePhraseActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The first bookmark with a matching title decides the result; -1 means that no bookmark has
     * that title.
     */
    private static int savedStars(Activity activity, String title) {
        for (GeneralEntry saved : new BookMarkDB(activity).getAllExampleBookMark()) {
            if (saved.getTitle().equals(title)) return saved.getStar();
        }
        return -1;
    }
}
