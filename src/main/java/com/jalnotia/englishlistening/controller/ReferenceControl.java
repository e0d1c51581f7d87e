/*
 * Static helpers that read and write app settings and progress flags in one private
 * SharedPreferences file named by MY_REF, so every getter and setter here shares a single key
 * space. Typed accessors mostly delegate to the public generic int, float and boolean helpers,
 * which also let callers store values under any key. Each getter supplies its own default for a
 * missing key, and these differ per setting, so check the getter before assuming a value. Writes
 * go through apply, which saves in the background, except setLanguageCode, which uses commit and
 * writes synchronously.
 */
package com.jalnotia.englishlistening.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnotia.englishlistening.entry.GeneralEntry;

/**
 * Holds no state of its own; each call opens the file from the given Context, and within one app
 * any Context opens the same named file, so values saved from one screen are visible from another.
 */
public class ReferenceControl {


    /**
     * Name of the one preferences file behind every method; renaming it would leave all previously
     * saved values in the old file, unread.
     */
    private static final String MY_REF = "MY_REF";
    private static final String IS_TRANSLATE_SENTENCE = "IS_TRANSLATE_SENTENCE";
    private static final String IS_TRANSLATE_DICTIONARY = "IS_TRANSLATE_DICTIONARY";
    private static final String IS_REPLAY = "IS_REPLAY";
    private static final String SPEEDX = "SPEEDX";
    private static final String INDEX_KEY_TRANSLATE = "INDEX_KEY_TRANSLATE";
    private static final String LESSON_DETAIL_DATA_NAME = "LESSON_DETAIL_DATA_NAME";
    private static final String LESSON_OR_ENTERTAINMENT_FOLDER_NAME = "LESSON_OR_ENTERTAINMENT_FOLDER_NAME";
    private static final String IS_FIRST_OPEN_APP = "IS_FIRST_OPEN_APP";
    private static final String QUICK_FIX_LESSON = "QUICK_FIX_LESSON";
    private static final String QUICK_FIX_ENTERTAINMENT = "QUICK_FIX_ENTERTAINMENT";
    private static final String QUICK_FIX_CHEM_STORIES = "QUICK_FIX_CHEM_STORIES";
    private static final String IS_AUTO_PLAY_ENTERTAINMENT = "IS_AUTO_PLAY_ENTERTAINMENT";
    private static final String IS_AUTO_PLAY_LONG = "IS_AUTO_PLAY_LONG";
    private static final String IS_AUTO_PLAY_SHORT = "IS_AUTO_PLAY_SHORT";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String TIMES_OPEN_APP = "TIMES_OPEN_APP";
    private static final String TIMES_REQUEST_NOTIFICATION = "TIMES_REQUEST_NOTIFICATION";
    private static final String IS_AUTO_NEXT = "IS_AUTO_NEXT";
    private static final String NIGHT_MODE = "NIGHT_MODE";

    /**
     * The stored key text is "LANGUAGE_CODE", not the constant's name; the string is what
     * persists, so it must stay unchanged for saved values to be found.
     */
    private static final String CODE_LANGUAGE = "LANGUAGE_CODE";
    public static void saveNightMode(Context context, int nightMode) {
        // The literal 0 equals Activity.MODE_PRIVATE used elsewhere, so both spellings open the
        // same private file.
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(NIGHT_MODE, nightMode);
        editor.apply();
    }

    /**
     * Returns -1 when nothing was saved, letting callers tell "no choice yet" apart from any
     * stored mode.
     */
    public static int getNightMode(Context context) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        return pre.getInt(NIGHT_MODE, -1);
    }

    public static void setLanguageCode(Context context, String code) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(CODE_LANGUAGE, code);
        // commit blocks until the write finishes and returns a success flag, which is ignored
        // here; the other setters use apply and return before the disk write.
        editor.commit();
    }

    public static String getLanguageCode(Context context) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        // Yields an empty string when no language has been saved.
        return share.getString(CODE_LANGUAGE, "");
    }


    /**
     * The group name itself is the key, stored alongside the fixed setting keys, so a group must
     * not be named like one of the constants above or it would share that setting's value.
     */
    public static void setActivePack(Context context, String nameGroup, boolean isActive) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(nameGroup, isActive);
        editor.apply();
    }

    public static boolean isActivePack(Context context, String nameGroup) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        // A pack never marked reads as inactive.
        return share.getBoolean(nameGroup, false);
    }


    // The key is the video id when present, otherwise "<type>_<id>".
    public static void setActiveLesson(Context context, GeneralEntry generalEntry, boolean isActive) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        // Fallback key, e.g. type "lesson" and id 5 give "lesson_5"; TextUtils.isEmpty treats a
        // null video id like an empty one, so either case uses this form.
        String idItem = generalEntry.getType() + "_" + generalEntry.getId();
        String keyActiveItem =  (!TextUtils.isEmpty(generalEntry.getVideoId()))
                ? generalEntry.getVideoId() : idItem;
        editor.putBoolean(keyActiveItem, isActive);
        editor.apply();
    }

    /**
     * Must build the key exactly as setActiveLesson does; if the rule changes in one method only,
     * flags already saved will no longer be found and every lesson will read as inactive.
     */
    public static boolean isActiceLesson(Context context, GeneralEntry generalEntry) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        String idItem = generalEntry.getType() + "_" + generalEntry.getId();
        String keyActiveItem =  (!TextUtils.isEmpty(generalEntry.getVideoId()))
                ? generalEntry.getVideoId() : idItem;
        // A lesson never marked reads as inactive.
        return share.getBoolean(keyActiveItem, false);
    }



    public static void setVersionCodeTxt(Context mContext, int versionCodeTxt) {
        // Goes through putIntValue, so reading before any save returns 0.
        putIntValue(mContext, VERSION_CODE, versionCodeTxt);
    }

    public static int getVersionCodeTxt(Context context) {
        return getIntValue(context, VERSION_CODE);
    }



    /**
     * The three quick-fix values share the int helpers and read as 0 until first set.
     */
    public static int getQuickFixEntertainment(Context context) {
        return getIntValue(context, QUICK_FIX_ENTERTAINMENT);
    }

    public static void setQuickFixEntertainment(Context context, int value) {
        putIntValue(context, QUICK_FIX_ENTERTAINMENT, value);
    }

    public static int getQuickFixChemStories(Context context) {
        return getIntValue(context, QUICK_FIX_CHEM_STORIES);
    }

    public static void setQuickFixChemStories(Context context, int value) {
        putIntValue(context, QUICK_FIX_CHEM_STORIES, value);
    }

    public static int getQuickFixLesson(Context context) {
        return getIntValue(context, QUICK_FIX_LESSON);
    }

    public static void setQuickFixLesson(Context context, int value) {
        putIntValue(context, QUICK_FIX_LESSON, value);
    }

    /**
     * The three auto-play flags default to true, so playback is on until a caller stores false.
     */
    public static boolean isAutoPlayEntertainment(Context context) {
        return getBoolValue(context, IS_AUTO_PLAY_ENTERTAINMENT, true);
    }

    public static void setAutoPlayEntertainment(Context context, boolean value) {
        putBoolValue(context, IS_AUTO_PLAY_ENTERTAINMENT, value);
    }

    public static boolean isAutoPlayLong(Context context) {
        return getBoolValue(context, IS_AUTO_PLAY_LONG, true);
    }

    public static void setAutoPlayLong(Context context, boolean value) {
        putBoolValue(context, IS_AUTO_PLAY_LONG, value);
    }

    public static boolean isAutoPlayShort(Context context) {
        return getBoolValue(context, IS_AUTO_PLAY_SHORT, true);
    }

    public static void setAutoPlayShort(Context context, boolean value) {
        putBoolValue(context, IS_AUTO_PLAY_SHORT, value);
    }

    public static String getFolderNameLessonOrEntertainment(Context context) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        // Empty string when no folder name was saved.
        return share.getString(LESSON_OR_ENTERTAINMENT_FOLDER_NAME, "");
    }

    public static void setFolderNameLessonOrEntertainment(Context context, String folderName) {
        SharedPreferences shareRef = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareRef.edit();
        editor.putString(LESSON_OR_ENTERTAINMENT_FOLDER_NAME, folderName);
        editor.apply();
    }


    public static String getSdcardLessonDetailDataName(Context context) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        // Empty string until setSdcardLessonDetailDataName has stored a name.
        return share.getString(LESSON_DETAIL_DATA_NAME, "");
    }

    public static void setSdcardLessonDetailDataName(Context context, String folderName) {
        SharedPreferences shareRef = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareRef.edit();
        editor.putString(LESSON_DETAIL_DATA_NAME, folderName);
        editor.apply();
    }

    /**
     * Only reads the count and returns 0 before the first save; counting is the caller's job:
     * read, add one, then call setTimesOpenApp.
     */
    public static int getTimesOpenApp(Context context) {
        return getIntValue(context, TIMES_OPEN_APP);
    }

    public static void setTimesOpenApp(Context context, int value) {
        putIntValue(context, TIMES_OPEN_APP, value);
    }


    /**
     * Same read-modify-write pattern as the open counter, also 0 until first set.
     */
    public static int getTimesRequestNotification(Context context) {
        return getIntValue(context, TIMES_REQUEST_NOTIFICATION);
    }

    public static void setTimesRequestNotification(Context context, int value) {
        putIntValue(context, TIMES_REQUEST_NOTIFICATION, value);
    }



    /**
     * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException.
     */
    public static void setFirstOpenApp(Context context, Boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_FIRST_OPEN_APP, value);
        editor.apply();
    }

    public static Boolean isFirstOpenApp(Context context) {
        // Defaults to true, so the app counts as opened for the first time until a caller stores
        // false.
        return context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE).getBoolean(IS_FIRST_OPEN_APP, true);
    }


    public static int getIntValue(Context context, String key) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        // The 0 default means an absent key and a stored 0 look the same; SharedPreferences throws
        // ClassCastException if the key holds a non-int value.
        return pre.getInt(key, 0);
    }

    public static void putIntValue(Context context, String key, int value) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Unlike the int helper, the caller picks the value returned for a missing key.
     */
    public static float getFloatValue(Context context, String key, float defaultValue) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        return pre.getFloat(key, defaultValue);
    }

    public static void putFloatValue(Context context, String key, float value) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putBoolValue(Context context, String key, boolean value) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The caller picks the fallback, which is how each boolean setting gets its own default.
     */
    public static boolean getBoolValue(Context context, String key, boolean defaultValue) {
        SharedPreferences pre = context.getSharedPreferences(MY_REF, 0);
        return pre.getBoolean(key, defaultValue);
    }

    public static boolean isTranslateSentence(Context context) {
        // Sentence translation defaults to on, while dictionary translation below defaults to off.
        return getBoolValue(context, IS_TRANSLATE_SENTENCE, true);
    }

    public static void setTranslateSentence(Context context, boolean value) {
        putBoolValue(context, IS_TRANSLATE_SENTENCE, value);
    }

    public static boolean isTranslateDict(Context context) {
        // Reads the file directly instead of through getBoolValue; the result is the same, false
        // when unset.
        return context.getSharedPreferences(MY_REF, 0).getBoolean(IS_TRANSLATE_DICTIONARY, false);
    }

    public static void setTranslateDict(Context context, boolean value) {
        putBoolValue(context, IS_TRANSLATE_DICTIONARY, value);
    }

    public static boolean isReplay(Context context) {
        // Replay is off until set.
        return getBoolValue(context, IS_REPLAY, false);
    }

    public static void setReplay(Context context, boolean value) {
        putBoolValue(context, IS_REPLAY, value);
    }

    public static void setSpeedX(Context context, float value) {
        putFloatValue(context, SPEEDX, value);
    }

    public static float getSpeedX(Context context) {
        // Returns 1f when no speed has been stored; stored through the float helpers, so the key
        // must not be written with another type.
        return getFloatValue(context, SPEEDX, 1f);
    }

    public static int getIndexKeyTranslate(Context context) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        // Index 0 when nothing is saved.
        return share.getInt(INDEX_KEY_TRANSLATE, 0);
    }

    public static void setIndexKeyTranslate(Context context, int index) {
        SharedPreferences share = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(INDEX_KEY_TRANSLATE, index);
        editor.apply();
    }

    public static void setAutoNext(Context context, Boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The Boolean is unboxed here too, so a null value throws a NullPointerException.
        editor.putBoolean(IS_AUTO_NEXT, value);
        editor.apply();
    }

    public static Boolean isAutoNext(Context context) {
        // Auto-next defaults to true; the primitive result is boxed into the Boolean return type.
        return context.getSharedPreferences(MY_REF, Activity.MODE_PRIVATE).getBoolean(IS_AUTO_NEXT, true);
    }

}
