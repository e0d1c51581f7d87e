/*
 * Resolves the app's UI language from a stored language code, falling back to the device locale,
 * and applies it to a Context. Supported languages come from the language_codes string array,
 * whose entries are "name,code" pairs; getLanguage, isExistLanguageInDef and chooseLanguage all
 * split them on the comma the same way. setLanguageCode seeds the stored code from the device
 * once, chooseLanguage lets the user overwrite it, and updateLanguage turns whatever code is
 * current into a locale-configured Context.
 */
package com.jalnotia.englishlistening.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.controller.ReferenceControl;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

public class UtilLanguage {
    /**
     * Chinese variants need their region, so "zh" and "zh-CN" both give simplified Chinese and
     * "zh-HK" gets an explicit HK region; any other code, such as "vi", becomes a language-only
     * Locale.
     */
    public static Locale getLocaleFromCode(String code)
    {
        switch (code)
        {
            case "zh-CN":
            case "zh":
                return Locale.SIMPLIFIED_CHINESE;
            case "zh-TW":
                return Locale.TRADITIONAL_CHINESE;
            case "zh-HK" :
                return new Locale("zh", "HK");
            default:
                return new Locale(code);
        }
    }

    /**
     * Callers must use the returned Context, because the new configuration is applied through
     * createConfigurationContext rather than to the Context passed in.
     */
    public static Context updateLanguage(Context context)
    {
        Locale locale = getLocaleFromCode(getLanguageCode(context));

        // Changing the default also changes what getLanguageCodeDevice reports on later calls,
        // since it reads Locale.getDefault().
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        context = context.createConfigurationContext(config);
        return context;
    }

    public static boolean isVietnamese(Context context)
    {
        return getLanguageCode(context).equals("vi");
    }

    public static boolean isEnglish(Context context)
    {
        return getLanguageCode(context).equals("en");
    }

    /**
     * Builds the code from the default locale: the language alone, or "language-country" when the
     * country is TW, CN or HK. For example zh_TW gives "zh-TW", while zh with any other country
     * gives "zh", which is normalised below to "zh-CN"; if reading the locale throws, the result
     * stays "".
     */
    public static String getLanguageCodeDevice()
    {
        String lang = "";
        try{
            lang = java.util.Locale.getDefault().getLanguage();
            String country = java.util.Locale.getDefault().getCountry();
            if(country.equals("TW") || country.equals("CN") || country.equals("HK"))
            {
                lang = lang + "-" + country;
            }
        }
        catch (Exception e)
        {
        }

        if(lang.equals("zh"))
            lang = "zh-CN";

        // Java's Locale reports Indonesian with the legacy code "in", so it is rewritten to "id"
        // to match the codes used elsewhere.
        if(lang.equals("in"))
            lang = "id";

        Log.d("translate", "java.util.Locale.getDefault().getLanguage() = " + lang);
        return lang;
    }

    /**
     * Returns the display name of the stored code as listed in language_codes, or the no-selection
     * string when nothing is stored or no entry matches; entries without a comma are skipped.
     */
    public static String getLanguage(Context context)
    {
        String languageName = context.getString(R.string.language_no_selected);
            if(TextUtils.isEmpty(ReferenceControl.getLanguageCode(context)))
            {
                return languageName;
            }

            String [] defs = context.getResources().getStringArray(R.array.language_codes);
            for(String def : defs){
                String[] temps = def.split(",");
                if(temps.length>1){
                    String name = temps[0].trim();
                    String code = temps[1].trim();
                    if(code.equals(ReferenceControl.getLanguageCode(context))){
                        return name;
                    }
                }
            }
            return languageName;
    }

    /**
     * A stored code takes priority; an empty stored value means the device code is used instead.
     */
    public static String getLanguageCode(Context context)
    {

        String code = ReferenceControl.getLanguageCode(context);

        if(code.isEmpty())
            return getLanguageCodeDevice();

        return code;
    }

    /**
     * Hyphens are removed, so "zh-CN" becomes "zhCN".
     */
    public static String getLangCodeForDb(Context context)
    {
        return getLanguageCode(context).replace("-", "");
    }
    /**
     * Stores the device code only when nothing is stored yet and that code appears in
     * language_codes, so an unsupported device language leaves the setting empty.
     */
    public static void setLanguageCode(Context context)
    {
        if(!TextUtils.isEmpty(ReferenceControl.getLanguageCode(context)))
            return;

        String langCode = getLanguageCodeDevice();
        if(isExistLanguageInDef(context, langCode) && TextUtils.isEmpty(ReferenceControl.getLanguageCode(context))) {
            ReferenceControl.setLanguageCode(context, langCode);
        }
    }

    /**
     * Entries without a code are treated as "", so an empty langCode matches them.
     */
    public static boolean isExistLanguageInDef(Context context, String langCode){
        String [] defs = context.getResources().getStringArray(R.array.language_codes);
        String[] codes = new String[defs.length];
        for(int i = 0; i < defs.length; i++){
            String[] temps = defs[i].split(",");
            if(temps.length>1){
                String code = temps[1].trim();
                codes[i] = code;
            }else {
                codes[i] = "";
            }

            if(langCode.equals(codes[i]))
                return true;
        }
        return false;
    }

    public static void chooseLanguage(final Context context, final View.OnClickListener onclick, boolean isCancelTouchOutside){

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.choose_language);
        builder.setCancelable(isCancelTouchOutside);

        String [] defs = context.getResources().getStringArray(R.array.language_codes);
        String[] names = new String[defs.length];
        String[] code = new String[defs.length];
        String language = ReferenceControl.getLanguageCode(context);
        // Stays -1 when the stored code matches no entry, so no item is preselected; if several
        // entries share the code, the last one wins.
        int position = -1;

        for(int i = 0; i < defs.length; i++){
            String[] temps = defs[i].split(",");
            names[i] = temps[0].trim();

            if(temps.length == 1)
                code[i] = "";
            else
                code[i] = temps[1].trim();

            if(language.equals(code[i])) {
                position = i;
            }
        }

        AlertDialog dialog = builder.setSingleChoiceItems(names, position, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Choosing an entry that has no code stores "", which makes getLanguageCode fall
                // back to the device language; the listener is then called with a null View.
                String newlanguage = code[which];
                ReferenceControl.setLanguageCode(context, newlanguage);

                if(onclick != null)
                    onclick.onClick(null);

                dialog.dismiss();
            }
        }).create();

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();


    }
}
