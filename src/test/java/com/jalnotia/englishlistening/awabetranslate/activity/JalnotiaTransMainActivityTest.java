/*
 * Drives the translate screen through its input box, flag pickers, star, speaker and handwriting
 * pad. Language choices are stored in default SharedPreferences under the keys "en" and "vi".
 * openEnglishToVietnamese writes both before the screen is built, and the swap test reads them
 * back after a restart. Results are awaited by polling a view's text, and saved words are checked
 * in BookMarkDB's favourite examples.
 */
package com.jalnotia.englishlistening.awabetranslate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import mivavo.lib.common.UtilStorage;

public class JalnotiaTransMainActivityTest extends AppTest {
    /**
     * The application context, used for the preference, database and storage checks.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The screen as Home's translate icon opens it, with its window focused. */
    private ActivityController<JalnotiaTransMainActivity> open() {
        // setup() takes the activity to resumed. Window focus is then delivered, as for a window
        // that has come to the front.
        ActivityController<JalnotiaTransMainActivity> screen = Robolectric.buildActivity(
                JalnotiaTransMainActivity.class, new Intent(app, JalnotiaTransMainActivity.class)).setup();
        screen.windowFocusChanged(true);
        return screen;
    }

    private ActivityController<JalnotiaTransMainActivity> openEnglishToVietnamese() {
        // Written with commit() before the screen is built, so the stored pair is in place when
        // the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("en", "en").putString("vi", "vi").commit();
        return open();
    }

    private static void search(JalnotiaTransMainActivity activity, String text) {
        EditText input = activity.findViewById(R.id.edt_input_search);
        input.setText(text);
        // Firing the search editor action, not the text change alone, is what starts a lookup.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void translate(JalnotiaTransMainActivity activity, String text) {
        search(activity, text);
        TextView result = activity.findViewById(R.id.tv_result_google);
        // The translation counts as done once the result view holds any text.
        waitFor("the translation", () -> result.getText().length() > 0);
    }

    private static void pickLanguage(JalnotiaTransMainActivity activity, int flagView, String name) {
        activity.findViewById(flagView).performClick();
        // The flag click shows a popup, and the application's latest popup is taken as that
        // picker.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.rv_flag);
        waitFor("the language list", () -> list.getChildCount() > 0);
        // Every laid-out row is checked and any row whose name matches is clicked. If the name is
        // not among them, nothing is clicked and the closed-popup check fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_language_name)).getText().toString())) {
                row.findViewById(R.id.item_flag).performClick();
            }
        }
        assertTrue(!popup.isShowing());
    }

    @Test
    public void languagesChosenAndSwappedAreKeptAfterARestart() {
        ActivityController<JalnotiaTransMainActivity> screen = open();
        pickLanguage(screen.get(), R.id.img_icon_input, "French");
        pickLanguage(screen.get(), R.id.img_icon_output, "Vietnamese");
        screen.get().findViewById(R.id.image_exchange).performClick();
        // The first instance is destroyed before reopening, so the new one can only get the
        // choices from preferences.
        screen.pause().stop().destroy();

        JalnotiaTransMainActivity again = open().get();
        assertEquals("Vietnamese", ((EditText) again.findViewById(R.id.edt_input_search)).getHint().toString());
        assertEquals("French", ((TextView) again.findViewById(R.id.tv_result_offline)).getHint().toString());
        // After picking input French and output Vietnamese and then swapping, the input is
        // Vietnamese and the output French. So "en" holds the input code "vi" and "vi" holds the
        // output code "fr".
        assertEquals("vi", PreferenceManager.getDefaultSharedPreferences(app).getString("en", null));
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(app).getString("vi", null));
    }

    @Test
    public void twoWordsAreTranslatedFromTheServiceAndTheStarSavesThem() {
        JalnotiaTransMainActivity activity = openEnglishToVietnamese().get();
        translate(activity, "thank you");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_result_google).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_search).getVisibility());
        // The input star saves the word with its translation as a favourite example, with type 5.
        activity.findViewById(R.id.layout_btn_star_input).performClick();

        List<GeneralEntry> saved = new BookMarkDB(app).getAllFavoriteExample();
        assertEquals(1, saved.size());
        assertEquals("thank you", saved.get(0).getTitle());
        assertEquals("cảm ơn bạn", saved.get(0).getDescription());
        assertEquals(5, saved.get(0).getType());

        // A second tap on the star removes the word.
        activity.findViewById(R.id.layout_btn_star_input).performClick();
        assertTrue(new BookMarkDB(app).getAllFavoriteExample().isEmpty());
    }

    @Test
    public void speakingDownloadsTheWordsAudioIntoItsFolder() {
        JalnotiaTransMainActivity activity = openEnglishToVietnamese().get();
        translate(activity, "hello");
        activity.findViewById(R.id.ln_speaker_us).performClick();

        // The audio file is the word under "en/us" in the dictionary folder that UtilStorage
        // chooses. The wait ends once the file has any bytes.
        File audio = new File(UtilStorage.getStorageDirByMinFreeSpace(app, ".awabedictionary", 0, false), "en/us/hello.mp3");
        waitFor("the word's audio", () -> audio.length() > 0);
    }

    @Test
    public void aSingleEnglishWordGetsItsPronunciationAndIsSaved() {
        JalnotiaTransMainActivity activity = openEnglishToVietnamese().get();
        // A plain search is used because the wait here is on the pronunciation view rather than
        // the translation.
        search(activity, "hello");
        TextView pronounce = activity.findViewById(R.id.tv_pronounce);
        waitFor("the pronunciation", () -> pronounce.getText().length() > 0);

        assertEquals("/həˈloʊ/", pronounce.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_pronounce).getVisibility());
        // The word is saved with its pronunciation on lookup alone, without a star tap.
        List<GeneralEntry> saved = new BookMarkDB(app).getAllFavoriteExample();
        assertEquals("hello", saved.get(0).getTitle());
        assertEquals("/həˈloʊ/", saved.get(0).getPronounce());
    }

    @Test
    public void handwritingInTheSourceLanguageIsRecognisedAndTranslated() {
        // Source is set to "vi" and target to "en", so the recognised word is Vietnamese and its
        // translation English.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("en", "vi").putString("vi", "en").commit();
        JalnotiaTransMainActivity activity = open().get();
        activity.findViewById(R.id.layout_btn_hand_write).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pad is the drawing layout's first child, and its width is awaited so touches land
        // inside a laid-out view.
        View pad = ((ViewGroup) dialog.findViewById(R.id.drawing_layout)).getChildAt(0);
        waitFor("the writing pad", () -> pad.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (10, 10), a move to (20, 30), then up there, each 10 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 30, 0));
        TextView candidate = dialog.findViewById(R.id.btn_result_a);
        waitFor("the recognised word", () -> candidate.getText().length() > 0);
        // Choosing the first candidate puts it in the input box and starts its translation.
        candidate.performClick();
        TextView result = activity.findViewById(R.id.tv_result_google);
        waitFor("the translation", () -> result.getText().length() > 0);

        assertEquals("buổi sáng", ((EditText) activity.findViewById(R.id.edt_input_search)).getText().toString());
        assertEquals("morning", result.getText().toString());
    }

    @Test
    public void anEmptyInputIsNotSearched() {
        JalnotiaTransMainActivity activity = openEnglishToVietnamese().get();
        // An empty query shows no progress bar and no star, and the right-hand input controls stay
        // visible.
        search(activity, "");

        assertEquals(View.GONE, activity.findViewById(R.id.pb_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_btn_star_input).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_control_right_input).getVisibility());
    }
}
