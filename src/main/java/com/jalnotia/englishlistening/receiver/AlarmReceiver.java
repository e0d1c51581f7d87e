/*
 * On each broadcast, picks a random favourite example from BookMarkDB and shows its title and
 * description as a notification. Tapping it opens HomeActivity with the chosen index in
 * "EXTRA_PHRASE_ENTRY_POS". Ids are kept per title in a static map, so a title that is seen again
 * replaces its earlier notification, while a new title gets a new id taken from the clock. The id
 * is also the PendingIntent request code. On O and above, setNotificationCompatBuilder creates the
 * ".words" channel the first time it is needed. Every notification carries the same group key.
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

import mivavo.lib.common.UtilRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Để nhắc nhở người dùng những từ đã đánh dấu.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private NotificationManager notifManager;
    /**
     * The map is static, so it is shared by all receiver instances in the process and is lost when
     * the process ends. After that, a repeated title gets a fresh id.
     */
    private static final Map<String, Integer> titleToNotificationId = new HashMap<>();

    // group notification
    String GROUP_KEY_MESSAGES = "com.jalnotia.englishlistening.NOTIFICATION_GROUP";
    ArrayList<GeneralEntry> entries;
    /**
     * pos starts at -1 for each new receiver instance and is passed to getRandomIndex as the
     * previous index.
     */
    int pos = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        BookMarkDB bookMarkDB = new BookMarkDB(context);
        entries = bookMarkDB.getAllFavoriteExample();
        // With no favourite examples, no notification is posted.
        if (entries == null || entries.isEmpty()) return;

        // Hiển thị thông báo lên thanh trạng thái.
        pos = UtilRandom.getRandomIndex(pos, 0, entries.size() - 1);
        String title = entries.get(pos).getTitle();
        String description = entries.get(pos).getDescription();
        Intent homeIntent = new Intent(context, HomeActivity.class);
        // HomeActivity receives only the index into the list that getAllFavoriteExample returned,
        // not the entry itself.
        homeIntent.putExtra("EXTRA_PHRASE_ENTRY_POS", pos);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(homeIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tạo ID khác cho theo từng thông báo.
        int notificationId;
        // A key that is mapped to null falls through to the else branch and gets a new id.
        if (titleToNotificationId.containsKey(title) && titleToNotificationId.get(title) != null) {
            notificationId = titleToNotificationId.get(title);
        } else {
            // Tạo một ID độc nhất cho mỗi thông báo.
            int randomNumber = (int) System.currentTimeMillis();
            // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
            // negative.
            notificationId = randomNumber;
            titleToNotificationId.put(title, randomNumber);
        }
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent that has the same
        // request code, so a repeated title gets its latest pos. API 31 and above also require a
        // mutability flag.
        if (Build.VERSION.SDK_INT >= 31) {
            // The notification's id is the request code, so each notification keeps its own pos.
            pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        // The helper returns null below O, so it is only called under this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = setNotificationCompatBuilder(context, title, description, pendingIntent);
            mNotificationManager.notify(notificationId, builder.build());
        } else {
            // Version < 8.0
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_round);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_small_reminder)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(description);
            mBuilder.setContentIntent(pendingIntent);
            // Older versions also get the group key, so these notifications can be bundled
            // together.
            mBuilder.setGroup(GROUP_KEY_MESSAGES);
            Notification notification = mBuilder.build();
            // Overwrites the flags from build() with insistent plus auto-cancel.
            notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Builds the notification for the ".words" channel with the group key. It returns null below
     * Android O.
     */
    private NotificationCompat.Builder setNotificationCompatBuilder(Context ctx, String title, String description, PendingIntent intent) {
        NotificationCompat.Builder mBuilderCompat = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.alarm_words_name);
            String channelId = ctx.getPackageName() + ".words";
            String channelDescription = ctx .getString(R.string.alarm_words_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            if (notifManager == null) {
                notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Channel settings take effect only when the channel is first created. After that,
            // Android ignores changes the app makes to them.
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableVibration(true);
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
                    .setTicker(description)
                    .setGroup(GROUP_KEY_MESSAGES);
        }
        return mBuilderCompat;
    }
}
