/*
 * Drives CommunicationActivity from a topic entry passed in its intent. One test lets the phrase
 * list download from the content server, plays it, saves it to favourites and opens the practice
 * screen from a row. The other asks for a topic the server does not serve and checks the error
 * path. Both wait through waitFor for work finishing on other threads.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CommunicationActivityTest extends AppTest {

    /** A Latest-tab topic card: its phrase DB is downloaded and listed, played through, added to favourites. */
    @Test
    public void topicPhrasesAreListedPlayedAndAddedToFavourites() {
        GeneralEntry topic = new GeneralEntry();
        topic.setId(2001);
        topic.setTitle("Greetings");
        topic.setType(20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunicationActivity.class);
        intent.putExtra("EXTRA_CATEGORY_ENTRY", topic);
        // setup() takes the activity through create, start and resume, so loading the topic's
        // phrases starts here.
        CommunicationActivity activity = Robolectric.buildActivity(CommunicationActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.listview_general);
        // Waits for the adapter, since the list is filled after a download on another thread.
        waitFor("the phrase list", () -> list.getAdapter() != null);
        // The served topic 2001 holds four phrases, with "Hello" first.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Hello", ((GeneralEntry) list.getAdapter().getItem(0)).getTitle());

        // "Play all" fetches each phrase's dictionary mp3 and walks the list.
        ProgressBar progress = activity.findViewById(R.id.progress_sound);
        activity.findViewById(R.id.img_play_all_sound).performClick();
        // Each media file lasts 3000 ms under AppTest's media info, so the bar is polled until it
        // reads 50.
        waitFor("the second phrase to play", () -> progress.getProgress() == 50);

        activity.findViewById(R.id.img_favorite).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog saves the listed phrases, and all four are expected among the
        // favourites.
        dialog.findViewById(R.id.tv_ok).performClick();
        BookMarkDB bookMarkDB = new BookMarkDB(activity);
        waitFor("the favourites", () -> bookMarkDB.getAllFavoriteExample().size() == 4);
        List<String> titles = new ArrayList<>();
        for (GeneralEntry entry : bookMarkDB.getAllFavoriteExample()) titles.add(entry.getTitle());
        assertTrue(titles.contains("See you later"));

        // A row tap opens the practice screen on that phrase.
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.item_general).performClick();
        // The tap on the second row (index 1, offset by the first visible position) only records
        // the started intent, which is read here.
        Intent practice = shadowOf(activity).getNextStartedActivity();
        assertEquals(PracticePhraseActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals(1, practice.getIntExtra("EXTRA_POSITION_ENTRY", -1));
        // The whole four-phrase list is passed alongside the chosen position.
        assertEquals(4, ((ArrayList<?>) practice.getSerializableExtra("EXTRA_PHRASE_LIST_DATA")).size());
    }

    /** A topic whose phrase DB the server lacks: the spinner stops and the download error shows. */
    @Test
    public void topicWhosePhrasesAreNotServedShowsTheDownloadError() {
        GeneralEntry topic = new GeneralEntry();
        // Id 2999 has no phrase DB on the content server, so its download fails.
        topic.setId(2999);
        topic.setTitle("Not served");
        topic.setType(20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunicationActivity.class);
        intent.putExtra("EXTRA_CATEGORY_ENTRY", topic);
        CommunicationActivity activity = Robolectric.buildActivity(CommunicationActivity.class, intent).setup().get();

        String error = activity.getString(R.string.error_downloading);
        waitFor("the download error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The loading spinner is hidden once the error shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
    }
}
