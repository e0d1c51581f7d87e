/*
 * Tests the other-apps list screen and the promotions that open when Home finishes. The first test
 * installs one package with a launcher activity in the shadow package manager. It then checks the
 * list's order, that a not-installed row opens a store page, and that the installed row opens the
 * app. The second test finishes Home again and again. Each exit starts one promotion, after which
 * that app's package key holds 1. Once every app has been shown, an exit asks for a rating;
 * cancelling it is saved, so the next exit starts nothing.
 */
package com.jalnotia.englishlistening.awabeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.RemoveAdsActivity;
import com.jalnotia.englishlistening.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mivavo.lib.controler.ReferenceControl;

import java.util.ArrayList;
import java.util.List;

/** The other-apps list read from the bundled app DB, and what a row's button opens. */
public class JalnotiaAppActivityTest extends AppTest {

    @Test
    public void listsOtherAppsInstalledLastAndOpensStorePageOrApp() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.jalnotia.learnenglish";
        // Registering the package and a resolvable launcher intent makes it count as installed and
        // gives its row's button an activity to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalnotia.learnenglish"),
                new android.content.pm.ResolveInfo() {{
                    activityInfo = new android.content.pm.ActivityInfo();
                    activityInfo.packageName = "com.jalnotia.learnenglish";
                    activityInfo.name = "com.jalnotia.learnenglish.Main";
                }});

        JalnotiaAppActivity activity = Robolectric.buildActivity(JalnotiaAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_app);
        // The adapter is set only once the app DB has been read, so the rows are counted after it
        // appears.
        waitFor("the app list", () -> list.getAdapter() != null);

        // Global apps by weight, this app left out, the installed one last.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(List.of("Vocabulary 3000", "English Pronunciation", "English Dictionary", "Learn English"), names);

        View first = list.getAdapter().getView(0, null, list);
        ((TextView) first.findViewById(R.id.tv_install)).performClick();
        // The install button on a not-installed row starts an ACTION_VIEW intent for that
        // package's store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalnotia.englishvocab3000", store.getDataString());

        View last = list.getAdapter().getView(3, null, list);
        // The installed row's button reads as the open label, and clicking it starts the launcher
        // activity registered above.
        assertEquals(activity.getString(R.string.btn_open), ((TextView) last.findViewById(R.id.tv_install)).getText().toString());
        last.findViewById(R.id.tv_install).performClick();
        assertEquals("com.jalnotia.learnenglish", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void homeExitPromotesEachUninstalledAppOnceThenAsksForRating() {
        // The wait is on the static DefJalnotiaApp.appList, which holds the served app list once
        // it has arrived.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the served app list", () -> !DefJalnotiaApp.appList.isEmpty());

        List<String> promoted = new ArrayList<>();
        // Each pass finishes Home, reads the promotion intent, builds the promoted screen from it
        // and cancels it, four times in all.
        for (int exit = 0; exit < 4; exit++) {
            home.finish();
            Intent promo = startedAfterExit(home, AdmodJalnotiaAppActivity.class);
            AppEntry app = (AppEntry) promo.getSerializableExtra("EXTRA_APP_ENTRY");
            promoted.add(app.getStrpackage());
            AdmodJalnotiaAppActivity shown = Robolectric.buildActivity(AdmodJalnotiaAppActivity.class, promo).setup().get();
            // Showing the promotion stores 1 under the app's package name.
            assertEquals(1, ReferenceControl.getIntValue(home, app.getStrpackage()));
            shown.findViewById(R.id.tv_cancel).performClick();
        }
        // The promotion order differs from the list screen's order, and no package is promoted
        // twice.
        assertEquals(List.of("com.jalnotia.learnenglish", "com.jalnotia.englishvocab3000",
                "com.jalnotia.englishpronunciation", "com.jalnotia.englishdictionary"), promoted);

        // Every app shown once: the exit asks for a rating; cancelling it is saved and ends the asking.
        home.finish();
        Intent rating = startedAfterExit(home, RatingJalnotiaAppActivity.class);
        Robolectric.buildActivity(RatingJalnotiaAppActivity.class, rating).setup().get()
                .findViewById(R.id.tv_cancel).performClick();
        // Cancelling the rating screen stores the rated flag, which stops further asking.
        assertTrue(ReferenceControl.isRatedApp(home));
        home.finish();
        // After the rating is settled, an exit starts nothing other than a possible remove-ads
        // screen.
        assertNull(startedAfterExit(home, null));
    }

    /** The screen the exit opened (skipping the remove-ads offer Home may open at random), or null. */
    private static Intent startedAfterExit(HomeActivity home, Class<?> expected) {
        // The loop body is empty: the condition both takes the next started intent and decides
        // whether to skip it.
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null
                && next.getComponent().getClassName().equals(RemoveAdsActivity.class.getName())) {
        }
        // With expected null the caller only wants the remaining intent, which is null when
        // nothing else was started.
        if (expected != null) assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
