/*
 * Brings up Home the way a launch does: home() grants the notification permission, starts
 * SplashActivity from the package's launch intent, waits for the HomeActivity intent Splash starts
 * and builds Home from it. shown() is true only for a view that exists and is VISIBLE.
 */
package com.jalnotia.englishlistening;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher intent (notifications already allowed) and returns Home once Splash opens it. */
public final class Launcher {
    private Launcher() {
    }

    public static HomeActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // A one-element array lets the lambda store the intent it finds, since a local variable
        // used there must stay effectively final.
        Intent[] next = new Intent[1];
        AppTest.waitFor("Home", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            // Each poll takes the next started intent off the queue and drops any that is not for
            // Home. Once Home's intent is kept in next[0], later empty polls still end the wait.
            if (started != null && started.getComponent().getClassName().equals(HomeActivity.class.getName())) next[0] = started;
            return next[0] != null;
        });
        return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    public static boolean shown(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
