package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalnotia.englishlistening.entry.GeneralEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mivavo.lib.common.UtilStorage;

@Config(shadows = ShadowSpeedMediaPlayer.class)
public class LessonActivityTest extends AppTest {

    /** The row the "lessons today" list hands over (lesson.db row 601: text slides with lesson audio). */
    static GeneralEntry lesson(int id, String title, int typeImageText) {
        GeneralEntry entry = new GeneralEntry();
        entry.setId(id);
        entry.setTitle(title);
        entry.setTypeImageText(typeImageText);
        entry.setType(6);
        return entry;
    }

    static LessonActivity open(GeneralEntry entry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class);
        intent.putExtra("EXTRA_LESSON", entry);
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    /** The page view the pager shows for a position, once it is laid out. */
    static View page(LessonActivity activity, int position) {
        RecyclerView recycler = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.viewPager)).getChildAt(0);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String slideText(LessonActivity activity, int position) {
        View page = page(activity, position);
        return page == null ? "" : ((TextView) page.findViewById(R.id.tv_txt)).getText().toString();
    }

    static boolean cached(String name) {
        return UtilStorage.getCacheFile(RuntimeEnvironment.getApplication(),
                "jalnotia.englishlistening/lessontoday/mp3", name) != null;
    }

    @Test
    public void lessonIsDownloadedAndItsSlidesPaged() {
        LessonActivity activity = open(lesson(601, "Present simple", 2));
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        TextView size = activity.findViewById(R.id.tv_size);

        waitFor("the lesson's slides", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals("1/3", size.getText().toString());
        waitFor("the first slide's text", () -> slideText(activity, 0).startsWith("I work every day"));
        waitFor("the first slide's audio", () -> cached("601_1.mp3") && activity.audioStreamer != null
                && activity.audioStreamer.getMediaPlayer() != null && activity.audioStreamer.getMediaPlayer().isPlaying());

        pager.setCurrentItem(1, false);
        waitFor("the second slide", () -> slideText(activity, 1).startsWith("She drinks coffee"));
        assertEquals("2/3", size.getText().toString());
        waitFor("the second slide's audio", () -> cached("601_2.mp3"));

        waitFor("the second slide playing", () -> activity.audioStreamer != null
                && activity.audioStreamer.getMediaPlayer() != null && activity.audioStreamer.getMediaPlayer().isPlaying());
        activity.findViewById(R.id.tv_speedx).performClick();
        assertEquals("1.1x", ((TextView) activity.findViewById(R.id.tv_speedx)).getText().toString());
        assertEquals(1.1f, activity.audioStreamer.getMediaPlayer().getPlaybackParams().getSpeed(), 0.001f);
    }
}
