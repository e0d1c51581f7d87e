/*
 * Drives purchase paths through real activities under Robolectric. One test seeds an owned
 * purchase of the latest-update license and starts Splash. It waits for pack 3 to become active,
 * then checks that the last rows of the latest-update list show no lock and that no AdMob log
 * appears. The other test resets the BillingManager singleton and opens the remove-ads screen from
 * a recreated Home. It checks the price text, the cancel toast and the cancel button.
 */
package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.ReplaceFragmentGeneralActivity;
import com.jalnotia.englishlistening.SplashActivity;
import com.jalnotia.englishlistening.common.BillingManager;
import com.jalnotia.englishlistening.common.UtilPurchase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The restore of a bought pack on Splash, and the remove-ads screen. */
public class PurchaseTest extends AppTest {

    /**
     * OWNED_PURCHASES is static, so a purchase added by one test would otherwise still be owned in
     * the next.
     */
    @After
    public void unpaid() {
        BillingClient.OWNED_PURCHASES.clear();
    }

    /**
     * Opens the list screen with EXTRA_LESSON 3, the same number passed to isActivePack below, and
     * waits until its adapter holds all 16 rows.
     */
    private static ListView openLatestList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplaceFragmentGeneralActivity.class);
        intent.putExtra("EXTRA_LESSON", 3);
        ReplaceFragmentGeneralActivity activity = Robolectric.buildActivity(ReplaceFragmentGeneralActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listcategory);
        waitFor("the latest-update list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 16);
        return list;
    }

    /**
     * Asks the adapter for a fresh view with no recycled view, so rows 13 to 15 can be checked
     * even if the ListView never laid them out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void paidRestoreUnlocksPackRowsAndSkipsAds() {
        BillingClient.OWNED_PURCHASES.add(new Purchase(Purchase.PurchaseState.PURCHASED, UtilPurchase.SKU_LATEST_UPDATE_LICENSE));
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the restored pack", () -> UtilPurchase.isActivePack(RuntimeEnvironment.getApplication(), 3));
        // Only the pack is restored; the app-wide pro flag must stay off.
        assertFalse(UtilPurchase.isProActive(RuntimeEnvironment.getApplication()));

        // Clearing here means the AdMob check below sees only logs written while the list is open.
        ShadowLog.clear();
        ListView list = openLatestList();
        for (int position = 13; position < 16; position++) {
            assertEquals(View.GONE, row(list, position).findViewById(R.id.img_lock_recommend).getVisibility());
        }
        // Runs main-looper work posted within the next second, so any delayed ad request would
        // have logged before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(ShadowLog.getLogsForTag("AdMob").isEmpty());
    }

    @Test
    public void afterHomeIsMadeAnewRemoveAdsShowsFallbackPriceBuysNothingAndCancelCloses() throws Exception {
        // A Home tab is the billing listener's first caller in the process; then Home is made anew.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.recreate();

        home.get().findViewById(R.id.img_pro_active).performClick();
        Intent buyPro = shadowOf(home.get()).getNextStartedActivity();
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class, buyPro).setup().get();
        // The price text still equals the string_money_buy_app resource, so no store price
        // replaced it.
        assertEquals(removeAds.getString(R.string.string_money_buy_app), ((TextView) removeAds.findViewById(R.id.tv_price)).getText().toString());
        removeAds.findViewById(R.id.btn_purchase).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(UtilPurchase.isProActive(removeAds));
        assertFalse(removeAds.isFinishing());
        removeAds.findViewById(R.id.btn_cancel).performClick();
        assertTrue(removeAds.isFinishing());
    }
}
