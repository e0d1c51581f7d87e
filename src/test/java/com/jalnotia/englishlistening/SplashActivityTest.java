/*
 * Robolectric tests of the launch path: the launcher intent resolves to SplashActivity, which
 * hands over to FirstOpenAppActivity or HomeActivity depending on the stored first-open flag.
 * startFromLauncher runs Splash and returns the intent it started. The later tests build Home from
 * that intent and search its tab's RecyclerView for expected text. The network-dependent tests
 * change the HTTP proxy port or the active network before Splash runs, so the download step meets
 * the failure.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.adapter.LessonRecyclerAdapter;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.TabBasicFragment;
import com.jalnotia.englishlistening.fragment.TabLastUpdateFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

import mivavo.lib.common.UtilStorage;

/** The start from the launcher: Splash's hand-over, the first-open screen, the data it sets up, Home. */
public class SplashActivityTest extends AppTest {
    /**
     * Using the application rather than an activity lets started-activity checks see intents that
     * any screen started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first-open flag is left unchanged here, so Splash is expected to hand over to the
     * first-open screen.
     */
    @Test
    public void firstStartShowsFirstOpenScreenWhoseStartButtonLeadsHome() {
        Intent next = startFromLauncher();
        assertEquals(FirstOpenAppActivity.class.getName(), next.getComponent().getClassName());

        FirstOpenAppActivity first = Robolectric.buildActivity(FirstOpenAppActivity.class, next).setup().get();
        first.findViewById(R.id.tv_start).performClick();
        // The start button first asks for POST_NOTIFICATIONS. The result is then delivered by
        // hand, with request code 1 and a denial.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        first.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});

        // A denial still leads Home; the first screen finishes and clears the first-open flag.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertEquals(false, ReferenceControl.isFirstOpenApp(app));
    }

    @Test
    public void laterStartDownloadsLatestAndGoesStraightHome() {
        // Setting the flag to false skips the first-open screen, so Splash must go straight Home.
        ReferenceControl.setFirstOpenApp(app, false);
        Intent next = startFromLauncher();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // recommend.db in the data folder shows that Splash downloaded it before the hand-over.
        assertNotNull("Splash saved recommend.db", UtilStorage.getCacheFile(app, "jalnotia.englishlistening/data", "recommend.db"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor("the Latest tab", () -> mainFragment(home) instanceof TabLastUpdateFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ic_tab_home).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ic_tab_setting).getVisibility());
        RecyclerView latest = mainFragment(home).requireView().findViewById(R.id.recycler1);
        // The row is found by exact text anywhere in the RecyclerView's laid-out children.
        waitFor("the latest rows", () -> shows(latest, "How to order coffee in English"));
    }

    @Test
    public void firstStartUnpacksBundledLessonsForTheBasicTab() {
        // The first-open flag is false here too, yet the bundled basic DB is expected in the data
        // folder once Splash has run.
        ReferenceControl.setFirstOpenApp(app, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startFromLauncher()).setup().get();
        assertNotNull(UtilStorage.getCacheFile(app, "jalnotia.englishlistening/data", "english_listening_basic.db"));

        home.findViewById(R.id.ic_tab_basic).performClick();
        waitFor("the Basic tab", () -> mainFragment(home) instanceof TabBasicFragment);
        RecyclerView basic = mainFragment(home).requireView().findViewById(R.id.recycler1);
        waitFor("the basic lessons", () -> shows(basic, "Greetings and introductions"));
        // The adapter's data, not the views, is read for the full transcript, because its lines
        // are joined with newline characters.
        GeneralEntry lesson = ((LessonRecyclerAdapter) basic.getAdapter()).getData().get(0);
        assertEquals("A: Hello! My name is Mai.\nB: Hi Mai, I am Tom.\nA: Nice to meet you, Tom.\nB: Nice to meet you too.",
                lesson.getTranscript());
    }

    @Test
    public void withTheServerUnreachableSplashStillGoesHome() throws Exception {
        // The current proxy port is saved so that the finally block can put it back for later
        // tests.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 yields a free port number; the socket closes at once, leaving a port with
        // no listener to use as http.proxyPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            ReferenceControl.setFirstOpenApp(app, false);
            assertEquals(HomeActivity.class.getName(), startFromLauncher().getComponent().getClassName());
            // With the download failing, no recommend.db is saved, yet Splash still hands over to
            // Home.
            assertEquals(null, UtilStorage.getCacheFile(app, "jalnotia.englishlistening/data", "recommend.db"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void withoutNetworkSplashGoesHomeWhoseLatestTabSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network models a device with no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ReferenceControl.setFirstOpenApp(app, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startFromLauncher()).setup().get();
        waitFor("the Latest tab", () -> mainFragment(home) instanceof TabLastUpdateFragment);
        // The Latest tab has to show its ln_empty view in place of rows when there is no network.
        View empty = mainFragment(home).requireView().findViewById(R.id.ln_empty);
        waitFor("the empty view", () -> empty.getVisibility() == View.VISIBLE);
    }

    /** Starts what the launcher starts and returns the intent of the screen it hands over to. */
    private Intent startFromLauncher() {
        // The launcher intent is resolved from the manifest, and it must point at SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent is saved in the same call
        // that tests it.
        waitFor("Splash to hand over", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Home's tabs are all hosted in R.id.main_fragment, so the current tab is whatever fragment
     * that container holds.
     */
    private static Fragment mainFragment(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** Whether a text view with this text is in the laid-out list. */
    private static boolean shows(View view, String text) {
        // Depth-first search: a TextView matches only on exactly equal text, and ViewGroups are
        // searched child by child.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
