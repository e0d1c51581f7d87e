package mivavo.lib.controler;

import android.content.Context;

import com.jalnotia.englishlistening.common.UtilPurchase;

/**
 * The library's preferences. Everything the app's ReferenceControl has (the int, bool and
 * language code helpers, pack flags) is inherited, so it lives in the same MY_REF file; this adds
 * the library's own keys.
 */
public class ReferenceControl extends com.jalnotia.englishlistening.controller.ReferenceControl {

    /**
     * The parent's preferences file, for the two value kinds it has no helper for.
     */
    private static final String MY_REF = "MY_REF";
    private static final String IS_RATED_APP = "IS_RATED_APP";
    private static final String IS_SPEAKER_ERROR = "IS_SPEAKER_ERROR";
    private static final String NUM_ADS_APP = "NUM_ADS_APP";
    private static final String INTERVAL_HAFT_HOUR_REMINDER = "INTERVAL_HAFT_HOUR_REMINDER";

    /**
     * Reminder interval used until one is chosen, in half hours: 2 is one hour.
     */
    private static final int DEFAULT_INTERVAL_HAFT_HOUR_REMINDER = 2;

    public static boolean isProActive(Context context) {
        return UtilPurchase.isProActive(context);
    }

    /**
     * Set once the rating prompt was answered (rated or declined), so it is not shown again.
     */
    public static boolean isRatedApp(Context context) {
        return getBoolValue(context, IS_RATED_APP, false);
    }

    public static void setRatedApp(Context context, boolean value) {
        putBoolValue(context, IS_RATED_APP, value);
    }

    /**
     * Set when the in-app speech recognizer failed, so the system speech screen is used instead.
     */
    public static boolean isSpeakerError(Context context) {
        return getBoolValue(context, IS_SPEAKER_ERROR, false);
    }

    public static void setSpeakerError(Context context, boolean value) {
        putBoolValue(context, IS_SPEAKER_ERROR, value);
    }

    /**
     * How many promotion dialogs (other apps, rating) have been shown.
     */
    public static int getNumAdsApp(Context context) {
        return getIntValue(context, NUM_ADS_APP);
    }

    public static void setNumAdsApp(Context context, int value) {
        putIntValue(context, NUM_ADS_APP, value);
    }

    /**
     * The word reminder's interval in half hours, 1 or more (an index + 1 into interval_remind).
     */
    public static int getIntervalHaftHourReminder(Context context) {
        return context.getSharedPreferences(MY_REF, Context.MODE_PRIVATE)
                .getInt(INTERVAL_HAFT_HOUR_REMINDER, DEFAULT_INTERVAL_HAFT_HOUR_REMINDER);
    }

    public static void setIntervalHaftHourReminder(Context context, int value) {
        putIntValue(context, INTERVAL_HAFT_HOUR_REMINDER, value);
    }
}
