package com.jalnotia.englishlistening.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The one-row unlock that a rewarded ad stores for a locked row of a see-all list. */
public class RewardedUnlockTest extends AppTest {

    private static ListView openLatestList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplaceFragmentGeneralActivity.class);
        intent.putExtra("EXTRA_LESSON", 3);
        ListView list = Robolectric.buildActivity(ReplaceFragmentGeneralActivity.class, intent).setup().get()
                .findViewById(R.id.listcategory);
        waitFor("the latest-update list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 16);
        return list;
    }

    private static boolean locked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.img_lock_recommend).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rewardUnlocksOneRowByVideoIdAndMovesItUp() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = openLatestList();
        GeneralEntry last = (GeneralEntry) list.getAdapter().getItem(15);
        assertEquals("v316", last.getVideoId());
        // What the reward callback stores for the row.
        ReferenceControl.setActiveLesson(context, last, true);

        list = openLatestList();
        assertEquals("v316", ((GeneralEntry) list.getAdapter().getItem(14)).getVideoId());
        assertFalse(locked(list, 14));
        assertTrue(locked(list, 15));

        // The key is the video id alone: the same video in another list is open too. Without a
        // video id the key is type_id, so the same id under another type stays locked.
        GeneralEntry sameVideo = new GeneralEntry();
        sameVideo.setType(17);
        sameVideo.setId(1);
        sameVideo.setVideoId("v316");
        assertTrue(sameVideo.isActiveByAds(context));
        GeneralEntry reading = new GeneralEntry();
        reading.setType(21);
        reading.setId(5);
        reading.setVideoId("");
        ReferenceControl.setActiveLesson(context, reading, true);
        GeneralEntry pronunciation = new GeneralEntry();
        pronunciation.setType(22);
        pronunciation.setId(5);
        assertTrue(reading.isActiveByAds(context));
        assertFalse(pronunciation.isActiveByAds(context));
    }
}
