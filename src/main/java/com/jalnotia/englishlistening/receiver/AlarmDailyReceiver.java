/*
 * On each broadcast, posts a daily reminder notification that opens HomeActivity, then lowers the
 * score of every lesson bookmark by 2 and writes each entry back through BookMarkDB. On Android O
 * and above, setNotificationCompatBuilder builds the notification and creates the ".daily" channel
 * the first time it is needed. Older versions build the notification inline and set the insistent
 * and auto-cancel flags directly. The notification id is fixed, so each alarm replaces the
 * previous daily notification instead of adding another.
 */
package com.jalnotia.englishlistening.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.jalnotia.englishlistening.HomeActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import java.util.ArrayList;

/**
 * Gửi thông báo hàng ngày.
 */
public class AlarmDailyReceiver extends BroadcastReceiver {

    private NotificationManager notifManager;
    /**
     * The same id on every notify call means the newest daily reminder overwrites the last one.
     */
    final int NOTIFY_ID = 111;

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = context.getString(R.string.alarm_daily_title);
        String description = context.getString(R.string.alarm_daily_description);
        Intent homeIntent = new Intent(context, HomeActivity.class);
        // If HomeActivity is already in the task, CLEAR_TOP finishes the activities above it
        // rather than stacking a new copy on top.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(homeIntent);
        PendingIntent pendingIntent;
        // From API 31 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there. Request code 0 never changes, so all daily alarms share one PendingIntent.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setNotificationCompatBuilder returns null below O, so it is only called inside this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = setNotificationCompatBuilder(context, title, description, pendingIntent);
            mNotificationManager.notify(NOTIFY_ID, builder.build());
        } else {
            // Version < 8.0
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_round);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_small_reminder)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(description);
            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // Assigning flags replaces the flags that build() produced. FLAG_INSISTENT keeps
            // repeating the notification's audio until the user deals with it.
            notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFY_ID, notification);
        }
        // Giảm điểm chưa nghe của từ
        BookMarkDB bookMarkDB = new BookMarkDB(context);
        // Every lesson bookmark is decayed on each alarm. An empty list skips the loop.
        ArrayList<GeneralEntry> list = bookMarkDB.getAllLessonBookMark();
        for(GeneralEntry entry : list) {
            // The score has no lower bound here; for example 5 becomes 3, then 1, then -1 on three
            // successive alarms.
            entry.setScore(entry.getScore() - 2);
            // The changed entry is written back through addLessonBookmark.
            bookMarkDB.addLessonBookmark(entry);
        }
    }

    /**
     * Returns null below Android O, because notification channels exist only from that version.
     */
    private NotificationCompat.Builder setNotificationCompatBuilder(Context ctx, String title, String description, PendingIntent intent) {
        NotificationCompat.Builder mBuilderCompat = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.alarm_daily_name);
            String channelId = ctx.getPackageName() + ".daily";
            String channelDescription = ctx.getString(R.string.alarm_daily_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // The manager is looked up once and cached in the field for later calls on this
            // instance.
            if (notifManager == null) {
                notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The channel's sound, vibration and importance are applied only when it is first
            // created. Once a channel exists, Android ignores later changes to these settings from
            // the app.
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableVibration(true);
                // The pattern alternates wait and vibrate durations in milliseconds, starting with
                // a 100 ms wait.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
                notifManager.createNotificationChannel(notificationChannel);
            }
            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher_round);
            mBuilderCompat = new NotificationCompat.Builder(ctx, channelId);
            mBuilderCompat
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_small_reminder)
                    .setLargeIcon(bitmap)
                    .setContentText(description)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(description);
        }
        return mBuilderCompat;
    }
}
