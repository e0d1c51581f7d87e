package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.PracticePhraseActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;


public class TabFavoriteFragmentTest extends AppTest {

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
        db.addBookmarkEntry(favourite(1, 5, "hello", "xin chao"));
        db.addBookmarkEntry(favourite(2, 20, "How are you?", "ban khoe khong"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ic_tab_favexample).performClick();
        waitFor("the favourites tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabFavoriteFragment);
        TabFavoriteFragment tab = (TabFavoriteFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        RecyclerView words = tab.requireView().findViewById(R.id.recycler1);
        waitFor("two favourite rows", () -> words.getChildCount() == 2);
        assertEquals("How are you?", ((TextView) words.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("hello", ((TextView) words.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // The word's sound comes from the dictionary host into the word audio folder and plays.
        words.getChildAt(1).findViewById(R.id.img_sound).performClick();
        waitFor("the word's mp3 playing", () -> {
            MediaPlayer mp = tab.mp;
            return mp != null && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
        });

        words.getChildAt(0).findViewById(R.id.item_general).performClick();
        Intent practice = shadowOf(home).getNextStartedActivity();
        assertEquals(PracticePhraseActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals(0, practice.getIntExtra("EXTRA_POSITION_ENTRY", -1));

        words.getChildAt(0).findViewById(R.id.img_fav).performClick();
        assertEquals(1, db.getAllFavoriteExample().size());
        assertEquals("hello", db.getAllFavoriteExample().get(0).getTitle());
    }
}
