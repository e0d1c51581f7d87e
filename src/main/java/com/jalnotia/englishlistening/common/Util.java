/*
 * Static helpers that the app's screens call directly, and none of them keep state between calls.
 * Tap handling in touchTranslate finds the touched character offset, getWordOrSentence cuts out
 * the word or sentence around it, and the result goes either to the companion dictionary app
 * (transEnglishWithDict) or to DictionaryActivity (translate). Setting values are read from and
 * written to the default SharedPreferences. Data file paths resolve under a storage directory
 * chosen by UtilStorage. The rest builds share, feedback and install-or-open intents, schedules
 * repeating alarms, and adds a press-down effect to views.
 */
package com.jalnotia.englishlistening.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnotia.englishlistening.DictionaryActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.awabeapp.BasePlusTranslateActivity;
import com.jalnotia.englishlistening.receiver.AlarmDailyReceiver;
import com.jalnotia.englishlistening.receiver.AlarmReceiver;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;
import mivavo.lib.common.UtilStorage;
import mivavo.lib.controler.ReferenceControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class Util {
    /**
     * Opens a chooser to share plain text made of a newline, the title, a blank line, then the
     * store page for this app's own package name, so the link always points to the running app.
     */
    public static void share(Activity activity, String subject, String title) {
        Uri uriAppMarket = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String shareBody = "\n" + title + "\n\n";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + uriAppMarket.toString() + "\n");
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.choose_how_share)));
    }

    /**
     * Same as the other share overload, except the store link uses the given packageApp rather
     * than this app's own package.
     */
    public static void share(Activity activity, String subject, String title, String packageApp) {
        Uri uriAppMarket = Uri.parse("http://play.google.com/store/apps/details?id=" + packageApp);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String shareBody = "\n" + title + "\n\n";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + uriAppMarket.toString() + "\n");
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.choose_how_share)));
    }

    /**
     * Drops the final character, so "abc" becomes "ab". Null and empty strings come back unchanged
     * rather than throwing.
     */
    public static String removeLast(String s) {
        if ((s != null) && (!s.isEmpty())) {
            return (s.substring(0, s.length() - 1));
        }
        return s;
    }

    /**
     * Reads the preference stored under key "en", falling back to "en" when it is absent or
     * unreadable.
     */
    public static String getLanguageCodeFrom(Context context) {
        return getFromPrefs(context, "en", "en");
    }

    public static String getLanguageCodeTo(Context context) {
        return getFromPrefsLanguageTo(context, "vi");
    }

    /**
     * getString throws ClassCastException when the key holds a non-string value; the catch turns
     * that, or any other failure, into forDefault.
     */
    public static String getFromPrefs(Context context, String key, String forDefault) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return preferences.getString(key, forDefault);
        } catch (Exception e) {
            e.printStackTrace();
            return forDefault;
        }
    }

    /**
     * The missing-key default is the device language from UtilLanguage, but any exception yields
     * "en" instead. The two fallbacks can therefore differ.
     */
    public static String getFromPrefsLanguageTo(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return preferences.getString(key, UtilLanguage.getLanguageCodeDevice());
        } catch (Exception e) {
            e.printStackTrace();
            return "en";
        }
    }

    /**
     * apply() writes to disk asynchronously. A later getFromPrefs in the same process still sees
     * the new value, because the in-memory map is updated at once.
     */
    public static void saveToPrefs(Context context, String key, String value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Builds <storage dir>/<lesson-or-entertainment folder>/data/<detail data name>. It returns
     * null when no directory qualifies or when the file is missing, so callers must handle null.
     */
    public static String getDatabaseLessonDetailPath(Context context) {
        // The 5242880L argument is 5 MiB and is passed to the storage lookup along with the folder
        // name; a null result ends the lookup early.
        File dir = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 5242880L, true);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, Def.getFolderNameLessonOrEntertainment(context) + File.separator + "data" + File.separator + Def.getSdcardLessonDetailDataName(context));
        if (!file.exists()) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Maps a database index to its file name through Def, then resolves it like the named
     * overload.
     */
    public static String getDatabasePath(Context context, int index) {
        return getDatabasePath(context, Def.getDbName(index));
    }

    /**
     * Resolves <storage dir>/data/<databaseName>. It returns an absolute path only when that file
     * already exists, and null otherwise.
     */
    public static String getDatabasePath(Context context, String databaseName) {
        File dir = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 5242880L, true);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, "data" + File.separator + databaseName);
        if (!file.exists()) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies the bytes of oldLocation over newLocation, truncating any existing content. A missing
     * source or a null argument fails at once with an IOException that names both paths.
     */
    public static void copyFile(File oldLocation, File newLocation) throws IOException {
        if (newLocation == null || oldLocation == null || !oldLocation.exists()) {
            throw new IOException("Old location does not exist when transferring " + (oldLocation == null ? null : oldLocation.getPath()) + " to " + (newLocation == null ? null : newLocation.getPath()));
        }

        // Creating the file first means the target exists even before the stream opens it.
        // FileOutputStream would also create it on its own.
        if (!newLocation.exists()) {
            newLocation.createNewFile();
        }
        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
        BufferedOutputStream writer;
        try {
            // If the output stream cannot be opened, the input stream is closed before rethrowing,
            // so the source file handle is not left open.
            writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
        } catch (IOException e) {
            reader.close();
            throw e;
        }

        try {
            // Streams in 8 KB chunks and writes only the numChars actually read, so a short final
            // read never writes stale buffer bytes.
            byte[] buff = new byte[8192];
            int numChars;
            while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                writer.write(buff, 0, numChars);
            }
            writer.flush();
        } catch (IOException ex) {
            throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Formats seconds as zero-padded minutes and seconds: 125 gives "02:05". Minutes are not
     * wrapped into hours, so 3725 gives "62:05".
     */
    public static String toMinuteString(int second) {
        return String.format("%02d", second / 60) + ":" + String.format("%02d", second % 60);
    }

    /**
     * Looks up a drawable by resource name in this package. getIdentifier returns 0 when no
     * drawable has that name.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }


    /**
     * Schedules AlarmDailyReceiver to fire every interval days, starting interval days from now.
     * For example, interval 2 first fires in 48 hours and then every 48 hours. The int-by-long
     * product is computed in long, so large values do not overflow int.
     */
    public static void setAlarmLearnDaily(Context context, int interval) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmDailyReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling the matching PendingIntent first replaces any earlier schedule instead of
        // stacking a second repeating alarm. Both alarm helpers use request code 0, but their
        // target receivers differ, so their PendingIntents stay distinct.
        manager.cancel(pendingIntent);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * AlarmManager.INTERVAL_DAY, interval * AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Schedules AlarmReceiver repeatedly, with the interval counted in half-hour units read from
     * ReferenceControl. A stored value of 3 fires first after 90 minutes and then every 90
     * minutes.
     */
    public static void setAlarmLearnWordFav(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pendingIntent);
        int interval = ReferenceControl.getIntervalHaftHourReminder(context);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * (AlarmManager.INTERVAL_HOUR / 2), interval * (AlarmManager.INTERVAL_HOUR / 2), pendingIntent);
    }

    /**
     * Replaces the TextView's touch listener so that lifting a finger translates the word or
     * sentence under it. Sentence mode versus word mode, and dictionary app versus
     * DictionaryActivity, are read from the settings on every tap, so changes apply without
     * re-registering.
     */
    public static void touchTranslate(final Activity activity, final TextView tv, final String contents) {
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Converts the touch point into a character offset in the view's text, which
                    // getWordOrSentence then uses as an index into contents.
                    int offset = tv.getOffsetForPosition(event.getX(), event.getY());
                    boolean isWord = !com.jalnotia.englishlistening.controller.ReferenceControl.isTranslateSentence(activity);
                    String wordTranslate = Util.getWordOrSentence(contents, offset, isWord);
                    // Removes every "? " sequence from the extracted text before deciding what to
                    // translate.
                    wordTranslate = wordTranslate.replace("? ", "");
                    // In sentence mode a one-character result returns false, leaving the touch
                    // unconsumed and translating nothing.
                    if (!isWord && wordTranslate.length() == 1)
                        return false;
                    if (!TextUtils.isEmpty(wordTranslate)) {
                        if (com.jalnotia.englishlistening.controller.ReferenceControl.isTranslateDict(activity)) {
                            transEnglishWithDict(activity, wordTranslate.toLowerCase());
                        } else {
                            translate(activity, wordTranslate, "en");
                        }
                    }
                }
                // Returning true consumes every other touch event, so the TextView's own touch
                // handling does not run while this listener is set.
                return true;
            }
        });
    }


    /**
     * Same tap-to-translate flow as the other overload. The one difference is that the online path
     * carries lessonType through to DictionaryActivity.
     */
    public static void touchTranslate(final Activity activity, final int lessonType, final TextView tv, final String contents) {
        tv.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int offset = tv.getOffsetForPosition(event.getX(), event.getY());
                boolean isWord = !com.jalnotia.englishlistening.controller.ReferenceControl.isTranslateSentence(activity);
                String wordTranslate = Util.getWordOrSentence(contents, offset, isWord);
                wordTranslate = wordTranslate.replace("? ", "");
                if (!isWord && wordTranslate.length() == 1)
                    return false;
                // The dictionary app receives the text lowercased, while DictionaryActivity
                // receives it in its original case with source language "en".
                if (!TextUtils.isEmpty(wordTranslate)) {
                    if (com.jalnotia.englishlistening.controller.ReferenceControl.isTranslateDict(activity)) {
                        transEnglishWithDict(activity, wordTranslate.toLowerCase());
                    } else {
                        translate(activity, lessonType, wordTranslate, "en");
                    }
                }
            }
            return true;
        });
    }

    /**
     * Needs a network connection. When offline it only shows a toast; otherwise it opens
     * DictionaryActivity with the text, source language and target language from UtilLanguage,
     * using a zoom transition.
     */
    public static void translate(Activity activity, String wordTranslate, String from) {
        if (!UtilFunction.isOnline(activity)) {
            UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_translate));
            return;
        }
        Intent intent = new Intent(activity, DictionaryActivity.class);
        intent.putExtra("EXTRA_WORD_TRANSLATE", wordTranslate);
        intent.putExtra("EXTRA_FROM_TRANSLATE", from);
        intent.putExtra("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(activity));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
    }

    /**
     * Identical to the three-argument translate, plus the lessonType extra passed to
     * DictionaryActivity.
     */
    public static void translate(Activity activity, int lessonType, String wordTranslate, String from) {
        if (!UtilFunction.isOnline(activity)) {
            UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_translate));
            return;
        }
        Intent intent = new Intent(activity, DictionaryActivity.class);
        intent.putExtra("EXTRA_LESSON_TYPE_FOR_BUY", lessonType);
        intent.putExtra("EXTRA_WORD_TRANSLATE", wordTranslate);
        intent.putExtra("EXTRA_FROM_TRANSLATE", from);
        intent.putExtra("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(activity));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
    }

    /**
     * Characters that end a word in getWordSingle: whitespace, punctuation and also the digits
     * 0-9. Digits therefore split words, so tapping "abc" in "abc123" yields "abc".
     */
    public static char[] specialChar = {' ', '\t', '\n', '`', '+', '\\', '[', ']', ';', ',', '"', '?', '?', '?', '?', '.', '/', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '+', '|', '{', '}', ':', '\'', '<', '>', '?', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Characters that end a sentence in getWordSentence. The comma is not listed, so a sentence
     * runs across commas.
     */
    public static char[] endSentenceChar = {'\t', '\n', ';', '.', '!', '?'};

    /**
     * A null input gives "". The text is trimmed before the index is applied, and the index is
     * expected to be non-negative.
     */
    public static String getWordOrSentence(String contens, int index, boolean isWord) {
        if (contens == null) {
            return "";
        }

        contens = contens.trim();

        if (isWord) {
            return getWordSingle(contens, index);
        } else {
            return getWordSentence(contens, index);
        }

    }

    public static String getWordSingle(String contens, int index) {
        if (TextUtils.isEmpty(contens)) {
            return "";
        }
        String title = "";
        int offset = index;
        // An index past the end is clamped to the last character, so taps beyond the text select
        // the final word.
        if (offset >= contens.length()) {
            offset = contens.length() - 1;
        }
        boolean isWordEnd = false;
        int i = offset;
        int start = 0;
        int end = 0;

        // end is exclusive when it lands on a delimiter. The last-character case is handled below,
        // because there end points at a real letter.
        while (i < contens.length()) {
            if (isSpecialChar(contens.charAt(i)) || i == contens.length() - 1) {
                end = i;
                isWordEnd = true;
                break;
            }
            i++;
        }

        i = offset;
        // Going backward, a delimiter before end moves start just past it. At position 0 start
        // stays 0, keeping the first character of the text.
        while (i >= 0) {
            if (isSpecialChar(contens.charAt(i)) || i == 0) {
                // When the tapped character is itself a delimiter, i equals end, so start = end
                // and the substring is empty. Tapping the space in "a b" at index 1 therefore
                // returns "".
                if (i < end && isSpecialChar(contens.charAt(i))) {
                    start = i + 1;
                } else {
                    start = i;
                }
                break;
            }
            i--;
        }

        if (isWordEnd) {
            if ((end >= start)) {
                // If the forward scan stopped on a final letter, end is widened to the full length
                // so that letter is included. For "hi" at index 1, end becomes 2 and the result is
                // "hi".
                if ((contens.length() - 1 == end) && (!isSpecialChar(contens.charAt(end)))) {
                    end = contens.length();
                }
                title = contens.substring(start, end).trim();
            }
        }
        return title;
    }

    /**
     * Same two-way scan as getWordSingle, but bounded by sentence-ending characters, and end is
     * always made inclusive. "Hi. Go now." at index 5 finds '.' at 10 going forward and '.' at 2
     * going backward, giving substring(3, 11), which trims to "Go now.".
     */
    public static String getWordSentence(String contens, int index) {
        if (TextUtils.isEmpty(contens)) {
            return "";
        }
        String title = "";
        int offset = index;
        if (offset >= contens.length()) {
            offset = contens.length() - 1;
        }
        boolean isWordEnd = false;
        int i = offset;
        int start = 0;
        int end = 0;

        while (i < contens.length()) {
            if (isEndSentence(contens.charAt(i)) || i == contens.length() - 1) {
                end = i;
                isWordEnd = true;
                break;
            }
            i++;
        }

        i = offset;
        while (i >= 0) {
            if (isEndSentence(contens.charAt(i)) || i == 0) {
                // A sentence-ending character before end is skipped, so the previous sentence's
                // terminator is not part of the result.
                if (i < end && isEndSentence(contens.charAt(i))) {
                    start = i + 1;
                } else {
                    start = i;
                }
                break;
            }
            i--;
        }

        if (isWordEnd) {
            if ((end >= start)) {
                // The ending character is kept, so the result includes its closing '.', '!' or
                // similar. When end is the last index this equals the length, so the substring
                // stays in range.
                end += 1;
                title = contens.substring(start, end).trim();
            }
        }
        return title;
    }


    /**
     * Linear scan of specialChar. The array is public and mutable, so changing it changes word
     * splitting everywhere.
     */
    public static boolean isSpecialChar(char c) {
        for (char cNext : specialChar)
            if (c == cNext)
                return true;
        return false;
    }

    public static boolean isEndSentence(char c) {
        for (char cNext : Util.endSentenceChar)
            if (c == cNext)
                return true;
        return false;
    }

    /**
     * Joins two keys with a pipe: "a" and "b" give "a|b". Keys that themselves contain '|' can
     * produce the same combined key.
     */
    public static String getPrimaryKey(String key1, String key2) {
        return key1 + "|" + key2;
    }

    /**
     * Returns the screen width in pixels scaled by ratio and truncated toward zero. For example,
     * 1080 at 0.9 gives 972.
     */
    public static int getSreenWidth(Context context, double ratio) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        return (int) (screenWidth * ratio);
    }

    /**
     * Hands a word to the separate dictionary app. If that app is not installed, it shows a dialog
     * offering the store page instead of translating.
     */
    public static void transEnglishWithDict(final Activity activity, String wordTranslate) {
        // The dialog is created and shown before its buttons are wired. Any failure in show() is
        // swallowed, which leaves the listeners attached to an unshown dialog.
        if (!UtilFunction.isAppInstall(activity, "com.jalnotia.englishdictionary")) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            final View popupView = activity.getLayoutInflater().inflate(R.layout.alert_dialog_general, null);
            b.setView(popupView);
            TextView tvMessage = popupView.findViewById(R.id.tv_message);
            TextView tvCancel = popupView.findViewById(R.id.tv_cancel);
            final TextView tvOk = popupView.findViewById(R.id.tv_ok);
            tvMessage.setText(R.string.install_english_dictionary_app);
            final AlertDialog d = b.create();
            try {
                d.show();
                d.setCanceledOnTouchOutside(true);
            } catch (Exception e) {

            }
            // When offline, the dialog stays open and a toast is shown. It is dismissed only after
            // going to the store, whereas the four open*App helpers dismiss first.
            tvOk.setOnClickListener(v -> {
                if (!UtilFunction.isOnline(activity)) {
                    UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_download_app));
                    return;
                }
                UtilFunction.gotoAppMarket(activity, "com.jalnotia.englishdictionary");
                d.dismiss();
            });

            tvCancel.setOnClickListener(v -> {
                d.dismiss();
            });
            return;
        }
        Intent intent = new Intent("com.jalnotia.englishdictionary.USER_ACTION");
        // The word extra is added only when the text is non-null and non-empty. Otherwise the
        // action intent is sent bare.
        if (wordTranslate != null && !wordTranslate.equals("")) {
            intent.putExtra("JALNOTIA_WORD", wordTranslate);
        }
        try {
            // From API 26 the action is started as an activity, and earlier versions send it as a
            // broadcast. Android 8.0 stopped delivering most implicit broadcasts to
            // manifest-declared receivers. Failures in either path are ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startActivity(intent);
            } else {
                activity.sendBroadcast(intent);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Opens the companion communication app if it is installed. Otherwise it shows the shared
     * install dialog, sized to 90% of the screen width on a transparent background.
     */
    public static void openCommunicationApp(Activity activity) {
        if (!UtilFunction.isAppInstall(activity, "com.mivavo.learningenglish")) {
            final Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_install_app);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            d.setCanceledOnTouchOutside(true);
            TextView tvMessage = d.findViewById(R.id.tv_message);
            TextView tvCancel = d.findViewById(R.id.tv_cancel);
            final TextView tvOk = d.findViewById(R.id.tv_ok);
            tvMessage.setText(String.format(activity.getString(R.string.install_english_communication_app)));
            try {
                d.show();
            } catch (Exception e) {

            }
            // The dialog is dismissed before the online check, so when offline the user sees only
            // the toast and no store page opens.
            tvOk.setOnClickListener(v -> {
                d.dismiss();
                if (!UtilFunction.isOnline(activity)) {
                    UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_download_app));
                    return;
                }
                UtilFunction.gotoAppMarket(activity, "com.mivavo.learningenglish");

            });

            tvCancel.setOnClickListener(v -> {
                d.dismiss();
            });
            return;
        }
        UtilFunction.openApp(activity, "com.mivavo.learningenglish");
    }


    /**
     * Same install-or-open flow as openCommunicationApp, for the pronunciation app's package and
     * message.
     */
    public static void openPronunciationApp(Activity activity) {
        if (!UtilFunction.isAppInstall(activity, "com.jalnotia.englishpronunciation")) {
            final Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_install_app);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            d.setCanceledOnTouchOutside(true);
            TextView tvMessage = d.findViewById(R.id.tv_message);
            TextView tvCancel = d.findViewById(R.id.tv_cancel);
            final TextView tvOk = d.findViewById(R.id.tv_ok);
            tvMessage.setText(String.format(activity.getString(R.string.install_english_pronunciation_app)));
            try {
                d.show();
            } catch (Exception e) {

            }
            tvOk.setOnClickListener(v -> {
                d.dismiss();
                if (!UtilFunction.isOnline(activity)) {
                    UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_download_app));
                    return;
                }
                UtilFunction.gotoAppMarket(activity, "com.jalnotia.englishpronunciation");

            });

            tvCancel.setOnClickListener(v -> {
                d.dismiss();
            });
            return;
        }
        UtilFunction.openApp(activity, "com.jalnotia.englishpronunciation");
    }


    /**
     * Same install-or-open flow as openCommunicationApp, for the speaking app's package and
     * message.
     */
    public static void openEngSpeakingApp(Activity activity) {
        if (!UtilFunction.isAppInstall(activity, "com.jalnotia.learnenglish")) {
            final Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_install_app);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            d.setCanceledOnTouchOutside(true);
            TextView tvMessage = d.findViewById(R.id.tv_message);
            TextView tvCancel = d.findViewById(R.id.tv_cancel);
            final TextView tvOk = d.findViewById(R.id.tv_ok);
            tvMessage.setText(String.format(activity.getString(R.string.install_english_speaking_app)));
            try {
                d.show();
            } catch (Exception e) {

            }
            tvOk.setOnClickListener(v -> {
                d.dismiss();
                if (!UtilFunction.isOnline(activity)) {
                    UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_download_app));
                    return;
                }
                UtilFunction.gotoAppMarket(activity, "com.jalnotia.learnenglish");

            });

            tvCancel.setOnClickListener(v -> {
                d.dismiss();
            });
            return;
        }
        UtilFunction.openApp(activity, "com.jalnotia.learnenglish");
    }

    /**
     * Same install-or-open flow as openCommunicationApp, for the 3000-word vocabulary app's
     * package and message.
     */
    public static void open3000App(Activity activity) {
        if (!UtilFunction.isAppInstall(activity, "com.jalnotia.englishvocab3000")) {
            final Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_install_app);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(UtilFunction.getScreenWidth(activity, 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            d.setCanceledOnTouchOutside(true);
            TextView tvMessage = d.findViewById(R.id.tv_message);
            TextView tvCancel = d.findViewById(R.id.tv_cancel);
            final TextView tvOk = d.findViewById(R.id.tv_ok);
            tvMessage.setText(String.format(activity.getString(R.string.install_english_3000_app)));
            try {
                d.show();
            } catch (Exception e) {

            }
            tvOk.setOnClickListener(v -> {
                d.dismiss();
                if (!UtilFunction.isOnline(activity)) {
                    UtilMyToast.showMyMessage(activity, activity.getString(R.string.no_internet_connect_download_app));
                    return;
                }
                UtilFunction.gotoAppMarket(activity, "com.jalnotia.englishvocab3000");

            });

            tvCancel.setOnClickListener(v -> {
                d.dismiss();
            });
            return;
        }
        UtilFunction.openApp(activity, "com.jalnotia.englishvocab3000");
    }

    /**
     * Opens an email chooser prefilled with device, screen, OS, SDK and language details. context
     * must be an Activity because of the cast below. If the package version cannot be read, it
     * returns without doing anything.
     */
    public static void sendFeedback(final Context context, String title, String email) {
        String version = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // Display metrics are read through the Activity's window manager, so a non-Activity
        // context throws ClassCastException here.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Estimates the diagonal in inches from pixels divided by dpi per axis. For example,
        // 1080x1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) is about 4.59.
        double x = Math.pow(width / dm.xdpi, 2);
        double y = Math.pow(height / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        // The pattern "###.##" keeps at most two decimals and drops trailing zeros, so 5.0 prints
        // as "5".
        DecimalFormat df = new DecimalFormat("###.##");

        String displayInfo = width + "x" + height + " (" + df.format(screenInches) + ")";
        String subject = title + " - Android " + version;
        String body = "Device Name: " + getDeviceName() + "\n" + "Screen: " + displayInfo + "\n" + "OS version: " + Build.VERSION.RELEASE + "\n" + "Android SDK: " + Build.VERSION.SDK_INT + "\n" + "Language: " + UtilLanguage.getLanguage(context) + "\n----------\n";
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:" + email));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        // From API 28 it switches to ACTION_SEND carrying the address, subject and body extras,
        // with a mailto: selector limiting the chooser to email handlers. Earlier versions keep
        // the ACTION_SENDTO intent built above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:"));
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.setSelector(selectorIntent);
        }
        // If no app can handle the intent, nothing happens and the user gets no feedback.
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_feedback)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Builds a readable device label from the Build fields. Manufacturer "maker" with model "Z5"
     * gives "Maker Z5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, only the model is used, avoiding a
        // repeated name. The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input
     * returns "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Starts BasePlusTranslateActivity with the phrase as an extra, using the same zoom transition
     * as translate.
     */
    public static void startPlusTranslate(Activity activity, String phrase) {
        Intent intent = new Intent(activity, BasePlusTranslateActivity.class);
        intent.putExtra("EXTRA_PHRASE", phrase);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
    }

    /**
     * Makes each view shift down while pressed and spring back when released or cancelled. Null
     * arguments, an empty list or null views are skipped.
     */
    public static void setupTouchEffect(Context context, View... views) {
        if (context == null || views == null || views.length == 0) return;

        // Masks out the screen size bucket. Large and xlarge screens use the smaller 2sdp shift,
        // and all others use 3sdp.
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        int pushDistance;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

            pushDistance = context.getResources()
                    .getDimensionPixelSize(R.dimen._2sdp);

        } else {

            pushDistance = context.getResources()
                    .getDimensionPixelSize(R.dimen._3sdp);
        }

        for (View view : views) {
            if (view == null) continue;

            // Setting this listener replaces any touch listener the view already had, including
            // one set by touchTranslate.
            view.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setTranslationY(pushDistance);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setTranslationY(0f);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal press and
                // click handling still runs after the shift.
                return false;
            });
        }
    }
}
