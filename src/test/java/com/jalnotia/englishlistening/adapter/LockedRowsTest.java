/*
 * Checks that rows past the free count stay locked until their pack is owned, on a home-tab row, a
 * see-all list and the search list. Each test opens real screens through Launcher and Robolectric,
 * then checks the lock icon, whether a click starts an activity, and the buy dialog a locked row
 * shows instead. Ownership comes only from the static BillingClient.OWNED_PURCHASES, which a test
 * fills or leaves empty and the @After method clears. With that list empty, the tests check that
 * neither the dialog's ad button nor its buy button makes the pack active or opens the lesson.
 */
package com.jalnotia.englishlistening.adapter;

import static com.jalnotia.englishlistening.ReplaceFragmentGeneralActivityTest.list;
import static com.jalnotia.englishlistening.ReplaceFragmentGeneralActivityTest.seeAll;
import static com.jalnotia.englishlistening.fragment.TabLastUpdateFragmentTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.Launcher;
import com.jalnotia.englishlistening.LessonsAllActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RecommendAllActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.TabBasicFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The free-row limit: 14 free rows, later ones locked behind the pack; a locked row offers the buy dialog. */
public class LockedRowsTest extends AppTest {
    /**
     * Runs after every test because OWNED_PURCHASES is static: a purchase added in one test would
     * otherwise leave pack 1 owned for every later test in the same JVM.
     */
    @After
    public void unpaid() {
        BillingClient.OWNED_PURCHASES.clear();
    }

    /**
     * In the grammar row, child 2 is the last free card and child 3 the first locked one. The
     * favourite icon, the card click, the ad button and the buy button of the locked card must
     * each leave favourites empty and start no activity.
     */
    @Test
    public void aHomeRowEndsOnALockedRowThatOffersThePackAndStaysLockedWithoutPaymentOrAd() {
        HomeActivity home = basicTab();
        RecyclerView grammar = laidOut(home.findViewById(R.id.recycler1));
        // The card view is kept so later clicks reach the same card after the relayout below.
        View locked = grammar.getChildAt(3);
        assertTrue(locked.findViewById(R.id.img_lock_item).getVisibility() == View.VISIBLE);
        assertFalse(grammar.getChildAt(2).findViewById(R.id.img_lock_item).getVisibility() == View.VISIBLE);

        grammar.requestLayout(); // back to the window's own layout, where a finger reaches the card
        shadowOf(Looper.getMainLooper()).idle();
        // A real touch is used rather than performClick, so the event passes through the window's
        // dispatch. On a locked card it opens the buy dialog and stores no favourite.
        touch(home, grammar.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.img_fav));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new BookMarkDB(home).getFavoriteLessons().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        // Clears earlier starts so the null check covers only the click that follows.
        shadowOf(home).clearNextStartedActivities();
        locked.findViewById(R.id.item_general).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.buy_basic_grammar_pack), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        dialog.findViewById(R.id.btn_watch_ads).performClick();
        // With no ad ready, the ad path closes the dialog and shows the not-ready toast, and
        // grants no reward.
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals(home.getString(R.string.ad_not_ready), ShadowToast.getTextOfLatestToast());

        // A second click opens a new dialog, so the latest dialog is read again rather than
        // reusing the closed one.
        locked.findViewById(R.id.item_general).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_buy).performClick();
        waitFor("the store's answer", () -> !again.isShowing());
        // With OWNED_PURCHASES empty, the buy flow closes the dialog but leaves pack 1 inactive
        // and starts no lesson screen.
        assertFalse(UtilPurchase.isActivePack(home, 1));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * With pack 1's SKU owned before Home opens, the same child 3 shows no lock, and its click
     * starts LessonsAllActivity at position 3.
     */
    @Test
    public void anOwnedPackShowsItsHomeRowWithoutALock() {
        // Added before basicTab so the pack is already owned when the rows are first bound.
        BillingClient.OWNED_PURCHASES.add(new Purchase(Purchase.PurchaseState.PURCHASED, UtilPurchase.getSkuPack(1)));
        HomeActivity home = basicTab();
        assertTrue(UtilPurchase.isActivePack(home, 1));
        RecyclerView grammar = laidOut(home.findViewById(R.id.recycler1));
        assertFalse(grammar.getChildAt(3).findViewById(R.id.img_lock_item).getVisibility() == View.VISIBLE);
        shadowOf(home).clearNextStartedActivities();
        grammar.getChildAt(3).findViewById(R.id.item_general).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(LessonsAllActivity.class.getName(), player.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check rather than pass as 0.
        assertEquals(3, player.getIntExtra("EXTRA_POSITION_ENTRY", -1));
    }

    /**
     * The list holds 16 rows: indices 0 to 13 are the 14 free ones, and 14 and 15 are locked. A
     * free row hands the player only the free entries.
     */
    @Test
    public void aSeeAllListLocksEveryRowPastTheFourteenthAndHandsOnlyTheFreeOnesToThePlayer() {
        // With 14 free rows, index 13 is the last free row and index 14 the first locked one.
        ReplaceFragmentGeneralActivity seeAll = seeAll(3, com.jalnotia.englishlistening.fragment.TabVideoLessonsFragment.class, 16);
        assertFalse(row(seeAll, 13).findViewById(R.id.img_lock_recommend).getVisibility() == View.VISIBLE);
        View locked = row(seeAll, 14);
        assertTrue(locked.findViewById(R.id.img_lock_recommend).getVisibility() == View.VISIBLE);

        shadowOf(seeAll).clearNextStartedActivities();
        locked.findViewById(R.id.item_recommend).performClick();
        assertNull(shadowOf(seeAll).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(seeAll.getString(R.string.price_49k), ((TextView) dialog.findViewById(R.id.tv_price)).getText().toString());
        dialog.findViewById(R.id.btn_watch_ads).performClick();
        // Here the wait is for the toast to appear, not for the dialog to close.
        waitFor("the ad answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(seeAll.getString(R.string.ad_not_ready), ShadowToast.getTextOfLatestToast());

        locked.findViewById(R.id.item_recommend).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_buy).performClick();
        waitFor("the store's answer", () -> !again.isShowing());
        // Idles the main looper so any work posted after the store's answer has run before the row
        // is rebuilt and checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UtilPurchase.isActivePack(seeAll, 3));
        assertFalse(UtilPurchase.isProActive(seeAll));
        // A freshly built row 14 still shows the lock, so nothing from the ad or buy paths
        // unlocked it.
        assertTrue(row(seeAll, 14).findViewById(R.id.img_lock_recommend).getVisibility() == View.VISIBLE);

        row(seeAll, 13).findViewById(R.id.item_recommend).performClick();
        Intent player = shadowOf(seeAll).getNextStartedActivity();
        assertEquals(RecommendAllActivity.class.getName(), player.getComponent().getClassName());
        // The player receives only the free rows: 16 loaded minus 2 locked gives 14. Position 13
        // still points at the tapped row inside that shorter list.
        assertEquals(14, ((ArrayList<?>) player.getSerializableExtra("EXTRA_ENTRY_LIST")).size());
        assertEquals(13, player.getIntExtra("EXTRA_POSITION_ENTRY", -1));
    }

    /**
     * Among the merged search entries, only 14 of type 3 appear when that pack is not owned,
     * matching the see-all limit.
     */
    @Test
    public void searchHoldsOnlyTheFourteenFreeRowsOfAPackNotOwned() {
        HomeActivity home = Launcher.home();
        // The tenth card on Home showing is taken as the sign that the home rows have loaded
        // before search opens.
        waitFor("the latest rows", () -> Launcher.shown(home, R.id.cardview10));
        home.findViewById(R.id.ic_search).performClick();
        waitFor("the merged lessons", () -> Launcher.shown(home, R.id.lv_lessons_search));
        ListView list = home.findViewById(R.id.lv_lessons_search);
        int latest = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((GeneralEntry) list.getAdapter().getItem(i)).getType() == 3) latest++;
        }
        assertEquals(14, latest);
    }

    /**
     * Opens Home, switches to the basic tab and waits until the fragment tagged "fragment" is a
     * TabBasicFragment and its first card is shown, so recycler1 is bound before callers read it.
     */
    private static HomeActivity basicTab() {
        HomeActivity home = Launcher.home();
        home.findViewById(R.id.ic_tab_basic).performClick();
        waitFor("the grammar row", () -> home.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TabBasicFragment
                && Launcher.shown(home, R.id.cardview1));
        return home;
    }

    /** A finger's tap at the middle of the view, dispatched through the window. */
    private static void touch(Activity activity, View view) {
        // Computes the view's centre in window coordinates. For example, a 100×40 view at (20,
        // 300) gives a tap at (70, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart count as a tap, not a long press. Idling the
        // looper lets the click that View posts on UP run before this method returns.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new row from the adapter with no view to recycle, so it shows the current lock
     * state rather than an earlier layout.
     */
    private static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }
}
