package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.jalnotia.englishlistening.controller.ReferenceControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home without the notification permission: the alarm icon asks once, and after a refusal its dialog
 * leads to the app's notification settings.
 */
public class HomeNotificationTest extends AppTest {

    @Test
    public void alarmIconAsksOnceThenItsDialogOpensTheNotificationSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Every start without the permission counts an open, after 2 s whichever way the start goes.
        waitFor("the first open counted", () -> ReferenceControl.getTimesOpenApp(home) == 1);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the second open counted", () -> ReferenceControl.getTimesOpenApp(again) == 2);

        again.findViewById(R.id.img_alarm).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        again.onRequestPermissionsResult(100, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertEquals(1, ReferenceControl.getTimesRequestNotification(again));

        again.findViewById(R.id.img_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Intent settings;
        do {
            settings = shadowOf(again).getNextStartedActivity();
        } while (!Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(settings.getAction()));
        assertEquals(again.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
