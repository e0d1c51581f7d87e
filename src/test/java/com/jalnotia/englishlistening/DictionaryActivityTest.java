/*
 * Checks word lookups from a lesson transcript. openLesson opens LessonsAllActivity in word mode
 * and waits for the text layout. tap turns a character index into the touch point over it, and
 * openDictionary builds DictionaryActivity from the intent the lesson started. The tests cover a
 * served meaning with the hand-off to the translator, a separator, the offline cases, and the mode
 * that passes the word to a separate dictionary app.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnotia.englishlistening.awabetranslate.activity.JalnotiaTransMainActivity;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Real text measuring, so a touch lands on the character it is aimed at.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryActivityTest extends AppTest {
    /**
     * Indices used below: "Hello" at 0, the comma at 5, "good" at 7, "morning" at 12.
     */
    private static final String TRANSCRIPT = "Hello, good morning.";

    private LessonsAllActivity lesson;
    private TextView transcript;

    /** A basic lesson opened in the player as search opens it, in word mode, with a Vietnamese UI. */
    @Before
    public void openLesson() {
        // Set before the lesson is built, so the screens read "vi"; the meaning asserted later is
        // the one served for that language.
        ReferenceControl.setLanguageCode(RuntimeEnvironment.getApplication(), "vi");
        GeneralEntry entry = new GeneralEntry();
        entry.setId(1);
        entry.setType(1);
        entry.setTitle("Greetings");
        entry.setTranscript(TRANSCRIPT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonsAllActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", entry);
        lesson = Robolectric.buildActivity(LessonsAllActivity.class, intent).setup().get();
        // Word mode makes a transcript tap look up the single word under it.
        lesson.findViewById(R.id.radio_trans_word).performClick();
        transcript = lesson.findViewById(R.id.tv_transcript);
        // getLayout() is null until the view has been laid out, and tap reads every position from
        // it.
        waitFor("the transcript laid out", () -> transcript.getLayout() != null);
    }

    /** Lifts a finger on the character at index of the transcript. */
    private void tap(int index) {
        Layout layout = transcript.getLayout();
        int line = layout.getLineForOffset(index);
        // The character's left edge plus 1 px, so the point lies inside it rather than on its
        // boundary with the character before.
        float x = transcript.getTotalPaddingLeft() + layout.getPrimaryHorizontal(index) + 1;
        float y = transcript.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Only the up event is sent, and the transcript reacts to it alone.
        transcript.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private DictionaryActivity openDictionary() {
        // Takes and removes the intent the tap started, so a later call sees only intents started
        // after this one.
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
    }

    /** Clicks a ButterKnife-bound button; its debouncing is lifted by the next main-looper turn. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedWordShowsItsServedMeaning() {
        // Index 14 is the 'r' inside "morning", so a tap anywhere in a word picks the whole word.
        tap(TRANSCRIPT.indexOf("morning") + 2);
        DictionaryActivity dictionary = openDictionary();
        assertEquals("morning", ((TextView) dictionary.findViewById(R.id.txt_example_title)).getText().toString());

        TextView meaning = dictionary.findViewById(R.id.tv_result_google);
        // The meaning is fetched from the content server, so the test polls until the field fills.
        waitFor("the meaning", () -> meaning.getText().length() > 0);
        assertEquals("buổi sáng", meaning.getText().toString());
        assertEquals(View.GONE, dictionary.findViewById(R.id.pb_dictionary_search).getVisibility());

        click(dictionary, R.id.btn_open_translate);
        assertEquals(JalnotiaTransMainActivity.class.getName(),
                shadowOf(dictionary).getNextStartedActivity().getComponent().getClassName());
        // Opening the translator also closes the dictionary screen.
        assertTrue(dictionary.isFinishing());
    }

    @Test
    public void emptyWordOrNoConnectionOpensNoMeaning() {
        // A separator under the finger is no word: nothing opens.
        tap(TRANSCRIPT.indexOf(","));
        assertNull(shadowOf(lesson).getNextStartedActivity());

        // The dictionary screen opened online but offline by the time it looks up: the no-internet layout.
        tap(TRANSCRIPT.indexOf("good"));
        ConnectivityManager connectivity = (ConnectivityManager) lesson.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is dropped after the tap has started the dictionary but before that screen
        // is created, so the screen finds no network when it looks the word up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity dictionary = openDictionary();
        assertEquals(View.VISIBLE, dictionary.findViewById(R.id.layout_no_internet).getVisibility());
        assertEquals(View.GONE, dictionary.findViewById(R.id.pb_dictionary_search).getVisibility());
        click(dictionary, R.id.btnOk);
        assertTrue(dictionary.isFinishing());

        // Offline, a tap only tells so.
        tap(TRANSCRIPT.indexOf("Hello"));
        // The network is still gone, so the lesson starts nothing and shows the no-internet toast
        // instead.
        assertNull(shadowOf(lesson).getNextStartedActivity());
        assertEquals(lesson.getString(R.string.no_internet_connect_translate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dictionaryAppModeHandsTheWordToTheDictionaryApp() {
        // In dictionary-app mode with the app missing, a tap opens an install offer rather than
        // any screen.
        ReferenceControl.setTranslateDict(lesson, true);
        tap(TRANSCRIPT.indexOf("morning"));
        assertNull(shadowOf(lesson).getNextStartedActivity());
        TextView offer = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals(lesson.getString(R.string.install_english_dictionary_app), offer.getText().toString());

        PackageInfo dictionaryApp = new PackageInfo();
        dictionaryApp.packageName = "com.jalnotia.englishdictionary";
        // Once the package manager knows the package, the same tap starts that app's action with
        // the word as an extra.
        shadowOf(lesson.getPackageManager()).installPackage(dictionaryApp);
        tap(TRANSCRIPT.indexOf("morning"));
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        assertEquals("com.jalnotia.englishdictionary.USER_ACTION", intent.getAction());
        assertEquals("morning", intent.getStringExtra("JALNOTIA_WORD"));
    }
}
