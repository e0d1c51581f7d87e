/*
 * Static helpers shared across screens. They decode stored content text, measure the screen and
 * its size class, check the network and installed packages, and open other apps, the store page or
 * the translator. Others handle the keyboard and focus, fade a view in, sleep while keeping the
 * interrupt flag, and check shared storage. The methods keep no state; the only field is the
 * constant package name that showEnableGoogle sends to the store.
 */
package mivavo.lib.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.jalnotia.englishlistening.awabetranslate.activity.JalnotiaTransMainActivity;

import java.nio.charset.StandardCharsets;

public class UtilFunction {

    private static final String GOOGLE_APP_PACKAGE = "com.google.android.googlequicksearchbox";

    /**
     * Decodes text stored by the content databases: Base64 of the UTF-8 bytes, each byte XORed
     * with the low byte of id (the row's _id).
     */
    public static String decryption(String text, int id) {
        // Base64.DEFAULT accepts line breaks in the input; a malformed string makes decode throw
        // IllegalArgumentException.
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        // Only the low eight bits of id matter, so ids 44 and 300 share the key 44 (300 & 0xFF =
        // 44).
        byte key = (byte) (id & 0xFF);
        for (int i = 0; i < bytes.length; i++) {
            // XOR with a fixed key undoes itself, so the same loop turns plain bytes into the
            // stored form.
            bytes[i] = (byte) (bytes[i] ^ key);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The given share of the screen width in pixels, e.g. 0.9 for a dialog 90 % as wide.
     */
    public static int getScreenWidth(Context context, double percent) {
        // The cast drops the fraction: 1080 px at 0.33 gives 356.4, returned as 356.
        return (int) (context.getResources().getDisplayMetrics().widthPixels * percent);
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; isConnected then says whether it can carry data.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstall(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the not-found exception is thrown
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the installed app's launcher screen; does nothing when it has none.
     */
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the app's page in the store app, or on the Play web site when no store app is there.
     */
    public static void gotoAppMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Shown when no activity handles speech recognition: offers the Google app, which brings it.
     */
    public static void showEnableGoogle(final Activity activity) {
        // Cancel has no listener and only closes the dialog; OK opens the store page for
        // GOOGLE_APP_PACKAGE.
        new AlertDialog.Builder(activity)
                .setMessage("Speech recognition needs the Google app. Install or enable it from Google Play.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> gotoAppMarket(activity, GOOGLE_APP_PACKAGE))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens the translator screen.
     */
    public static void startComboTranslate(Activity activity) {
        activity.startActivity(new Intent(activity, JalnotiaTransMainActivity.class));
    }

    public static void changeSystemStatusBarColorId(int colorId, Activity activity) {
        // colorId is a colour resource id, turned into a colour value before it is applied.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }

    public static void openKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the input method may decline, and the field should already
        // have focus, as openKeyboardAndFocusEditText ensures.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so the field must be attached to a window for this to
        // hide anything.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void openKeyboardAndFocusEditText(Activity activity, EditText editText) {
        // Focus comes first because the soft keyboard serves the focused view.
        editText.requestFocus();
        openKeyboard(activity, editText);
    }

    public static void closeKeyboardAndClearFocus(Activity activity, EditText editText) {
        closeKeyboard(activity, editText);
        editText.clearFocus();
    }

    /**
     * Fades the view in from transparent over duration milliseconds.
     */
    public static void fadeInView(View view, int duration) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        // A view animation changes only how the view is drawn; its alpha property stays as it was.
        view.startAnimation(animation);
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Catching the exception cleared the thread's interrupt flag, so it is set again for
            // callers; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True when shared (external) storage is mounted.
     */
    public static boolean isSdcardConnected() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits. The size constants rise from small to extra-large, so >=
        // LARGE matches large and extra-large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletXlarge(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Matches extra-large screens only.
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandScape(Context context) {
        // Reads the current configuration, so portrait and undefined orientation both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
