/*
 * Robolectric tests that start HomeActivity so it schedules its alarms, pick the scheduled alarm
 * whose saved intent names a given receiver class, send it, and read what the shadow
 * NotificationManager then holds. fireAlarmSetByHome drives that path, and opened checks that a
 * notification's tap intent targets HomeActivity. The word test also seeds favourites first, fires
 * the word alarm until two notifications exist, and opens a fresh Home with the first
 * notification's tap intent to check the favourites list.
 */
package com.jalnotia.englishlistening.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnotia.englishlistening.AppTest;
import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.fragment.TabFavoriteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/**
 * Home schedules both reminders; each alarm's broadcast reaches its receiver, which posts the notification.
 */
public class AlarmReceiversTest extends AppTest {
    /**
     * Robolectric's application for the current test, used here for system services, the package
     * name and string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts Home (which sets both alarms), then fires the alarm aimed at the receiver. */
    private ShadowNotificationManager fireAlarmSetByHome(Class<?> receiver) throws Exception {
        // setup() takes the activity through create, start and resume, so Home's alarm scheduling
        // has run before the shadow alarm list is read.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Alarms are matched by the component class name in each PendingIntent's saved intent;
        // findFirst().get() throws NoSuchElementException when none targets the receiver, which
        // fails the test.
        alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                .findFirst().get().operation.send();
        // Idling the main looper lets the broadcast queued by send() reach the receiver and run
        // whatever it posts, so the notification exists before the manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the intent saved in the notification's content PendingIntent after asserting it
     * opens HomeActivity; the word test starts Home with it to act as a tap.
     */
    private Intent opened(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void dailyReminderOpensHome() throws Exception {
        // getNotification returns null for an id that was not posted, so a wrong id fails at the
        // next line with NullPointerException.
        Notification notification = fireAlarmSetByHome(AlarmDailyReceiver.class).getNotification(111);
        assertEquals(app.getPackageName() + ".daily", notification.getChannelId());
        assertEquals(app.getString(R.string.alarm_daily_title), notification.extras.getString(Notification.EXTRA_TITLE));
        opened(notification);
    }

    @Test
    public void wordReminderOpensTheFavouritesTabWithThatPhraseFirst() throws Exception {
        // Three favourites go straight into the bookmark database so the word receiver has phrases
        // to choose from.
        BookMarkDB db = new BookMarkDB(app);
        for (String title : new String[]{"hello", "goodbye", "thank you"}) {
            GeneralEntry entry = new GeneralEntry();
            entry.setType(5);
            entry.setTitle(title);
            entry.setDescription("");
            entry.setPronounce("");
            entry.setFavorite(true);
            db.addBookmarkEntry(entry);
        }

        ShadowNotificationManager notifications = fireAlarmSetByHome(AlarmReceiver.class);
        // Exactly one notification shows that one word alarm posted once.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getPackageName() + ".words", notification.getChannelId());
        String phrase = notification.extras.getString(Notification.EXTRA_TITLE);
        // A later reminder of another phrase leaves this one's tap on its own phrase.
        while (notifications.size() < 2) {
            // Each pass moves the main looper's clock on by a second before firing again; the loop
            // has no cap and ends only once the manager holds two notifications, meaning the later
            // post did not replace the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fireAlarmSetByHome(AlarmReceiver.class);
        }

        // Home is started with the first notification's saved intent, just as tapping it would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, opened(notification)).setup().get();
        // The switch to the favourites fragment and the filling of its list can happen after
        // setup, so both are polled with waitFor.
        waitFor("the favourites tab", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof TabFavoriteFragment);
        RecyclerView words = home.getSupportFragmentManager().findFragmentById(R.id.main_fragment).requireView().findViewById(R.id.recycler1);
        // An item count of 3 matches the three seeded favourites; a child count above zero means
        // rows are laid out, so getChildAt(0) exists.
        waitFor("the favourite rows", () -> words.getAdapter() != null && words.getAdapter().getItemCount() == 3
                && words.getChildCount() > 0);
        TextView first = words.getChildAt(0).findViewById(R.id.title);
        // The top row must hold the phrase from the first notification's title, even though a
        // second reminder was posted later.
        assertEquals(phrase, first.getText().toString());
        // The reminded phrase is marked.
        assertEquals(home.getColor(R.color.red_500), first.getCurrentTextColor());
    }

    @Test
    public void wordReminderWithoutFavouritesPostsNothing() throws Exception {
        // With no favourites in the bookmark database, the word alarm must post nothing at all.
        assertTrue(fireAlarmSetByHome(AlarmReceiver.class).getAllNotifications().isEmpty());
    }
}
