/*
 * Seeds BookMarkDB directly, then opens the favourites tab on a fresh Home and reads its
 * RecyclerViews. The first test checks row order and that the sound icon ends with the fragment's
 * MediaPlayer started. It also checks that a row opens PracticePhraseActivity and that the heart
 * icon deletes the bookmark from the database. The second test stores five words and five videos
 * and checks that the tab shows four of each, while each see-all screen lists all five.
 */
package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.FavoriteVideosActivity;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.PracticePhraseActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;


public class TabFavoriteFragmentTest extends AppTest {

    /**
     * Builds a word bookmark with the translation in the description field and the favourite flag
     * set; both tests store words through addBookmarkEntry.
     */
    static GeneralEntry favourite(int id, int type, String title, String translation) {
        GeneralEntry entry = new GeneralEntry();
        entry.setId(id);
        entry.setType(type);
        entry.setTitle(title);
        entry.setDescription(translation);
        entry.setPronounce("");
        entry.setFavorite(true);
        return entry;
    }

    @Test
    public void twoFavouritesShownPlayedOpenedAndOneRemoved() {
        BookMarkDB db = new BookMarkDB(RuntimeEnvironment.getApplication());
        // Two words of different types, 5 and 20, added in id order 1 then 2.
        db.addBookmarkEntry(favourite(1, 5, "hello", "xin chao"));
        db.addBookmarkEntry(favourite(2, 20, "How are you?", "ban khoe khong"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ic_tab_favexample).performClick();
        waitFor("the favourites tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabFavoriteFragment);
        TabFavoriteFragment tab = (TabFavoriteFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        RecyclerView words = tab.requireView().findViewById(R.id.recycler1);
        waitFor("two favourite rows", () -> words.getChildCount() == 2);
        // The tab lists the later-added word first, so row 0 is "How are you?" and row 1 is
        // "hello".
        assertEquals("How are you?", ((TextView) words.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("hello", ((TextView) words.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // The word's sound comes from the dictionary host into the word audio folder and plays.
        words.getChildAt(1).findViewById(R.id.img_sound).performClick();
        // Polls the fragment's mp field, which may still be null while the sound is being fetched;
        // the check passes once the shadow player reports STARTED.
        waitFor("the word's mp3 playing", () -> {
            MediaPlayer mp = tab.mp;
            return mp != null && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
        });

        words.getChildAt(0).findViewById(R.id.item_general).performClick();
        Intent practice = shadowOf(home).getNextStartedActivity();
        assertEquals(PracticePhraseActivity.class.getName(), practice.getComponent().getClassName());
        // Position 0 is the index of the clicked row.
        assertEquals(0, practice.getIntExtra("EXTRA_POSITION_ENTRY", -1));

        // Unmarking row 0 removes "How are you?" from the database at once, leaving only "hello".
        words.getChildAt(0).findViewById(R.id.img_fav).performClick();
        assertEquals(1, db.getAllFavoriteExample().size());
        assertEquals("hello", db.getAllFavoriteExample().get(0).getTitle());
    }

    @Test
    public void seeAllOpensTheFullListsOfWordsAndVideos() {
        BookMarkDB db = new BookMarkDB(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 5; i++) {
            db.addBookmarkEntry(favourite(i, 5, "word" + i, ""));
            // Videos get a type and a video id but no entry id, and are stored through
            // addFavoriteVideo rather than addBookmarkEntry.
            GeneralEntry video = new GeneralEntry();
            video.setType(3);
            video.setTitle("Video " + i);
            video.setVideoId("vid" + i);
            db.addFavoriteVideo(video);
        }

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ic_tab_favexample).performClick();
        waitFor("the favourites tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabFavoriteFragment);
        View tab = home.getSupportFragmentManager().findFragmentById(R.id.main_fragment).requireView();
        RecyclerView words = tab.findViewById(R.id.recycler1);
        RecyclerView videos = tab.findViewById(R.id.recycler2);
        // Five of each are stored, but the tab's adapters hold only four.
        waitFor("four of each on the tab", () -> words.getAdapter() != null && words.getAdapter().getItemCount() == 4
                && videos.getAdapter() != null && videos.getAdapter().getItemCount() == 4);
        TabLastUpdateFragmentTest.laidOut(videos).getChildAt(1).findViewById(R.id.item_recommend).performClick();
        // The second video, index 1, is passed on as EXTRA_POSITION_ENTRY.
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("EXTRA_POSITION_ENTRY", -1));

        tab.findViewById(R.id.ln_view_details_card1).performClick();
        Intent allWords = shadowOf(home).getNextStartedActivity();
        // The words see-all carries EXTRA_LESSON 1000; the screen built from that intent must host
        // TabFavoriteWordsDetailFragment.
        assertEquals(1000, allWords.getIntExtra("EXTRA_LESSON", -1));
        ReplaceFragmentGeneralActivity wordsScreen = Robolectric.buildActivity(ReplaceFragmentGeneralActivity.class, allWords).setup().get();
        assertTrue(wordsScreen.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabFavoriteWordsDetailFragment);
        ListView wordList = wordsScreen.findViewById(R.id.list_fav);
        waitFor("all five words", () -> wordList.getAdapter() != null && wordList.getAdapter().getCount() == 5);

        // The tab's view still belongs to Home, so its started intent is read from Home even after
        // another activity was built.
        tab.findViewById(R.id.ln_view_details_card2).performClick();
        Intent allVideos = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoriteVideosActivity.class.getName(), allVideos.getComponent().getClassName());
        FavoriteVideosActivity videosScreen = Robolectric.buildActivity(FavoriteVideosActivity.class, allVideos).setup().get();
        GridView videoList = videosScreen.findViewById(R.id.lv_recommend);
        waitFor("all five videos", () -> videoList.getAdapter() != null && videoList.getAdapter().getCount() == 5);
    }
}
