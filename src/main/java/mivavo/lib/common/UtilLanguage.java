/*
 * Resolves the app's language code and applies it to the resources. The code is ReferenceControl's
 * stored value, or the device locale's code when the stored value is empty. setLanguageCode seeds
 * the stored value from the device, only if that code appears in R.array.LanguageCodes, and
 * setLanguage then stores the matching display name. Entries in both string arrays are read as
 * "name,code" pairs, and chooseLanguage lets the user pick a pair from a dialog.
 */
package mivavo.lib.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.jalnotia.library.R;

import mivavo.lib.controler.ReferenceControl;

import java.util.Locale;

public class UtilLanguage {

    public static void updateLanguage(Context context) {
        // A code like "zh-CN" becomes Locale("zh", "CN") and "en" becomes Locale("en"). Both the
        // default locale and this context's resource configuration are updated.
        String[] parts = getLanguageCode(context).split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isVietnamese(Context context) {
        String lang = getLanguageCode(context);
        if (lang == null) return false;
        return lang.equals("vi");
    }

    public static boolean isEnglish(Context context) {
        String lang = getLanguageCode(context);
        if (lang == null) return false;
        return lang.equals("en");
    }

    public static boolean isChinese(Context context) {
        String lang = getLanguageCode(context);
        if (lang == null) return false;
        // Only the two region forms match, so a stored plain "zh" is not treated as Chinese here.
        return lang.equals("zh-CN") || lang.equals("zh-TW");
    }

    public static String getLanguageCodeDevice() {

        String lang = "";
        try {
            lang = java.util.Locale.getDefault().getLanguage();
            String country = java.util.Locale.getDefault().getCountry();

            // Only the TW and CN regions are appended: a zh_TW locale yields "zh-TW", while en_US
            // yields "en".
            if (country.equals("TW") || country.equals("CN")) {
                lang += "-" + country;
            }
        } catch (Exception ex) {

        }

        // Java reports Indonesian with the legacy code "in", so it is mapped to "id".
        if (lang.equals("in"))
            lang = "id";

        Log.d("translate", "java.util.Locale.getDefault().getLanguage() = " + lang);

        return lang;
    }

    public static String getLanguage(Context context) {
        return ReferenceControl.getLanguage(context);
    }

    public static String getLanguageCode(Context context) {
        String lang = ReferenceControl.getLanguageCode(context);
        // An empty stored code means none was chosen, so the device code is used without being
        // saved.
        if (lang.equals("")) return getLanguageCodeDevice();
        return lang;
    }

    public static String getLangCodeForDb(Context context) {
        // Hyphens are dropped, so "zh-TW" becomes "zhTW".
        return getLanguageCode(context).replace("-", "");
    }


    public static void setLanguageCode(Context context) {
        // Runs only while no code is stored, so a code the user has chosen is never replaced by
        // the device code.
        if (!ReferenceControl.getLanguageCode(context).equals("")) return;

        String lang = getLanguageCodeDevice();

        // A device language missing from R.array.LanguageCodes leaves the stored code empty, so
        // later reads keep falling back to the device.
        if (isExistLanguageInDef(context, lang)) {
            if (ReferenceControl.getLanguageCode(context).equals("")) {
                ReferenceControl.setLanguageCode(context, lang);
                setLanguage(context);
            }
        }
    }

    public static void setLanguage(Context context) {

        // Names come from LanguageCodes_original, but a code must also appear in LanguageCodes. If
        // several entries match, the last one wins; with no match the stored name is left
        // unchanged.
        String[] lstOriginal = context.getResources().getStringArray(R.array.LanguageCodes_original);

        String[] language = new String[lstOriginal.length];
        String[] code = new String[lstOriginal.length];
        int index = -1;
        for (int i = 0; i < lstOriginal.length; i++) {
            String[] items = lstOriginal[i].split(",");
            language[i] = items[0].trim();

            // An entry without a comma gets an empty code.
            if (items.length <= 1)
                code[i] = "";
            else
                code[i] = items[1].trim();

            if (code[i].equals(ReferenceControl.getLanguageCode(context)) && isExistLanguageInDef(context, code[i])) {
                index = i;
            }
        }
        if (index != -1)
            ReferenceControl.setLanguage(context, language[index]);
    }

    public static boolean isExistLanguageInDef(Context context, String code) {
        String[] original = context.getResources().getStringArray(R.array.LanguageCodes);
        String[] codeLanguage = new String[original.length];

        for (int i = 0; i < original.length; i++) {
            String[] items = original[i].split(",");

            if (items.length <= 1)
                codeLanguage[i] = "";
            else
                codeLanguage[i] = items[1].trim();

            // Returns at the first entry whose code part equals the argument. An entry without a
            // comma has code "", so an empty argument matches it.
            if (code.equals(codeLanguage[i])) return true;
        }
        return false;
    }

    public static void chooseLanguage(final Context context, final View.OnClickListener onClickListener, boolean cancellable) {
        AlertDialog.Builder builder;
        // Devices before Honeycomb lack the themed constructor, so they get the default dialog
        // theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            builder = new AlertDialog.Builder(context);
        }
        else {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        builder.setTitle(R.string.choose_language);
        builder.setCancelable(cancellable);

        String[] original = context.getResources().getStringArray(R.array.LanguageCodes);
        final String[] language = new String[original.length];
        final String[] code = new String[original.length];
        String lang = ReferenceControl.getLanguageCode(context);
        int select = -1;

        for (int i = 0; i < original.length; i++) {
            String[] items = original[i].split(",");

            language[i] = items[0].trim();

            if (items.length == 1)
                code[i] = "";
            else
                code[i] = items[1].trim();

            // The stored code decides which item starts checked. With no match, select stays -1
            // and no item is checked.
            if (lang.equals(code[i]))
                select = i;
        }

        builder.setSingleChoiceItems(language, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap saves the code and the name together. The listener then gets a null view,
                // so it must not rely on its argument.
                ReferenceControl.setLanguageCode(context, code[which]);
                ReferenceControl.setLanguage(context, language[which]);

                if (onClickListener != null)
                    onClickListener.onClick(null);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Set after show to match the cancellable flag, so a touch outside closes the dialog only
        // when it is cancellable.
        dialog.setCanceledOnTouchOutside(cancellable);
    }

}
