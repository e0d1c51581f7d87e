/*
 * Opens the settings tab of Home and checks what each control does. The night-mode switch saves
 * MODE_NIGHT_YES and recreates Home in night configuration. The reminder dialog saves an interval
 * that the next Home start uses for the AlarmReceiver alarm, and the language dialog saves and
 * shows Vietnamese. The menu rows start the expected rating, mail, share, channel and app intents,
 * with store pages offered for apps that are not installed.
 */
package com.jalnotia.englishlistening.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.content.res.Configuration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.awabeapp.JalnotiaAppActivity;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.jalnotia.englishlistening.receiver.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

public class TabSettingFragmentTest extends AppTest {

    /**
     * Takes the controller rather than an activity, so the night-mode test can keep asking it for
     * the current instance after a recreate.
     */
    private static HomeActivity openSettings(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.setup().get();
        home.findViewById(R.id.ic_tab_setting).performClick();
        waitFor("the settings tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabSettingFragment);
        return home;
    }

    @Test
    public void nightModeIsSavedAndApplied() throws Exception {
        // Activities left by earlier tests in this JVM are still registered with AppCompat, which
        // recreates every registered activity when the mode changes; only this test's Home should be.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // The controller is kept because, after the mode change, controller.get() returns the
        // recreated activity, not home.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = openSettings(controller);
        home.getSupportFragmentManager().findFragmentById(R.id.main_fragment).requireView()
                .findViewById(R.id.sw_night_mode).performClick();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ReferenceControl.getNightMode(home));
        // Passes only once the controller holds a new instance whose uiMode, masked with
        // UI_MODE_NIGHT_MASK, equals UI_MODE_NIGHT_YES.
        waitFor("Home recreated in night mode", () -> controller.get() != home
                && (controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    @Test
    public void reminderIntervalIsSavedAndUsedByTheNextWordReminderSchedule() {
        HomeActivity home = openSettings(Robolectric.buildActivity(HomeActivity.class));
        TabSettingFragment settings = (TabSettingFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        settings.requireView().findViewById(R.id.ln_interval_remind).performClick();
        // The row opens an AlertDialog with a list; item 3 is chosen from its ListView through the
        // shadow.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(3);

        // Item 3 saves 4, which is shown as "2 hours" and later scheduled as 2 hours, so each
        // stored step is 30 minutes; this fully qualified class differs from the imported
        // ReferenceControl.
        assertEquals(4, mivavo.lib.controler.ReferenceControl.getIntervalHaftHourReminder(home));
        assertEquals("2 hours", ((TextView) settings.requireView().findViewById(R.id.tv_interval_remind)).getText().toString());

        // The alarm takes the new interval when Home next starts.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Picks the alarm whose PendingIntent targets AlarmReceiver; get() throws and fails the
        // test if none was scheduled.
        ShadowAlarmManager.ScheduledAlarm wordReminder = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName()))
                .findFirst().get();
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, wordReminder.getIntervalMs());
    }

    @Test
    public void languageChosenIsSavedAndShown() {
        HomeActivity home = openSettings(Robolectric.buildActivity(HomeActivity.class));
        View settings = home.getSupportFragmentManager().findFragmentById(R.id.main_fragment).requireView();
        settings.findViewById(R.id.ln_choose_language).performClick();
        // List item 1 is the Vietnamese entry; the dialog is the latest one shown.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);

        // The app then restarts after 75 ms, which a test cannot outlive; the looper is not run that far.
        assertEquals("vi", ReferenceControl.getLanguageCode(home));
        // The label on the settings row updates at once, before any restart.
        assertEquals("Vietnamese", ((TextView) settings.findViewById(R.id.tv_language)).getText().toString());
    }

    /** Clicks a settings row and returns the activity intent it started. */
    private static Intent click(HomeActivity home, View settings, int row) {
        // Reads the intent Home recorded, so it only works for rows whose click starts an
        // activity.
        settings.findViewById(row).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Answers "install" in the dialog shown for an app that is not installed. */
    private static Intent install(HomeActivity home) {
        // The tv_ok view belongs to the dialog layout, so it is looked up on the dialog rather
        // than on the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rowsSendTheirIntents() {
        HomeActivity home = openSettings(Robolectric.buildActivity(HomeActivity.class));
        View settings = home.getSupportFragmentManager().findFragmentById(R.id.main_fragment).requireView();
        String pkg = home.getPackageName();

        // The rating row opens the store page through a market URI built from the app's package
        // name.
        assertEquals("market://details?id=" + pkg, click(home, settings, R.id.menu_rating).getDataString());

        // Mail and share go through a chooser, so the ACTION_SEND intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = click(home, settings, R.id.menu_mail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first address must equal the email_deverloper string resource.
        assertEquals(home.getString(R.string.email_deverloper), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Intent share = click(home, settings, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + pkg));

        Intent channel = click(home, settings, R.id.menu_channel);
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        // Only the scheme, host and channel path prefix are checked, not the channel id.
        assertTrue(channel.getDataString().startsWith("http://www.youtube.com/channel/"));

        assertEquals(JalnotiaAppActivity.class.getName(), click(home, settings, R.id.menu_app_jalnotia).getComponent().getClassName());

        // Neither the dictionary nor the sister app is installed: each offers its store page.
        click(home, settings, R.id.menu_quick_dict);
        // Each click first shows the install dialog; install answers it and returns the market
        // intent it started.
        assertEquals("market://details?id=com.jalnotia.englishdictionary", install(home).getDataString());
        click(home, settings, R.id.menu_pronun);
        assertEquals("market://details?id=com.jalnotia.englishpronunciation", install(home).getDataString());
    }
}
