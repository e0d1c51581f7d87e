package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabLastUpdateFragmentTest extends AppTest {
    @Test
    public void sixRowsLoadInTheirChainAndOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] cards = {R.id.cardview1, R.id.cardview2, R.id.cardview3, R.id.cardview4, R.id.cardview5, R.id.cardview10};
        waitFor("the six rows", () -> {
            for (int card : cards) {
                if (home.findViewById(card) == null || home.findViewById(card).getVisibility() != View.VISIBLE) return false;
            }
            return true;
        });
        RecyclerView latest = home.findViewById(R.id.recycler1);
        latest.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        latest.layout(0, 0, 1080, latest.getMeasuredHeight());
        assertEquals(4, latest.getAdapter().getItemCount());
        shadowOf(home).clearNextStartedActivities();
        latest.getChildAt(0).findViewById(R.id.item_recommend).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendAllActivity.class.getName(), player.getComponent().getClassName());

        home.findViewById(R.id.ln_view_details_card3).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals(ReplaceFragmentGeneralActivity.class.getName(), seeAll.getComponent().getClassName());
        assertEquals(22, seeAll.getIntExtra("EXTRA_LESSON", 0));
    }
}
