/*
 * Runs the app's launch under Robolectric as a demonstration, with no assertions: it starts a
 * local ContentServer, resolves the launcher, and builds each activity that the previous one
 * starts. The first-open screen's permission question is answered once with a grant. The loop ends
 * at HomeActivity or after a shared 60-second deadline; it then waits for Home's recycler10 to get
 * an adapter and draws the decor view into target/start-screen.png. The server is stopped in a
 * finally block, whatever the outcome.
 */
package com.jalnotia.englishlistening;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Android's part played by Robolectric. Resolves the manifest's launcher, starts it with the
 * content server running, lets the main looper run, prints each activity that comes up (answering the
 * first-run notification question with "allow", as a user would) and saves target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // External storage is marked mounted before launch, so the app's storage helpers find a
        // usable storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentServer server = ContentServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity current = null;
            Intent next = launch;
            // One deadline covers both waiting loops, so the whole run is bounded at about 60
            // seconds plus the final idle.
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline) {
                // next is null on rounds where nothing new was started; the current activity then
                // keeps running on the idled looper.
                if (next != null) {
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    System.out.println("START: activity up: " + current.getClass().getName());
                    if (current instanceof HomeActivity) break;
                }
                // The looper clock moves 200 ms per round, and the real 50 ms sleep lets work on
                // other threads post its results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
                // After the start click, the last requested permission is no longer null, so this
                // answer is given only once.
                if (current instanceof FirstOpenAppActivity && shadowOf(current).getLastRequestedPermission() == null) {
                    current.findViewById(R.id.tv_start).performClick();
                    // The grant is recorded before the result is delivered, so the activity sees
                    // the permission held when it reacts.
                    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    current.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            new int[]{PackageManager.PERMISSION_GRANTED});
                }
                // Taking the next started intent here feeds the next round's build.
                next = shadowOf(app).getNextStartedActivity();
            }
            // Home's Latest tab fills its rows one after another, movie trailers last; then the images load.
            while (current instanceof HomeActivity && System.currentTimeMillis() < deadline
                    && ((RecyclerView) current.findViewById(R.id.recycler10)).getAdapter() == null) {
                // Same idle-and-sleep step as above, repeated until recycler10 has an adapter or
                // the deadline passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
            }
            // The extra two seconds give the row images time to load before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View root = current.getWindow().getDecorView();
            // Measuring and laying out at exactly 1080 by 1920 gives the view tree a phone-sized
            // frame before it is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative, so the file lands under target/ of the working directory the
            // tests run in.
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("START: last screen " + current.getClass().getName() + " saved to " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
