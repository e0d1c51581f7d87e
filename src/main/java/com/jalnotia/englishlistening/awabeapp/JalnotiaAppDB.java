/*
 * Reads the promoted-apps SQLite file from storage into AppEntry objects. The constructor picks
 * the file: the current name from a string resource if it exists, otherwise the legacy name,
 * otherwise none. getListApp returns every row for Vietnamese users, or only rows with is_global =
 * '1' for others, in ascending weight order, using localized name and description columns. It
 * leaves out this app's own package and its "pro" twin and puts installed apps after uninstalled
 * ones. Any failure yields an empty or partial list, never null.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.UtilLanguage;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class JalnotiaAppDB {
    protected Context context;
    protected SQLiteDatabase sqlLiteDB = null;
    protected String filePath;

    public JalnotiaAppDB(Context context) {
        this.context = context;

        // The chosen directory needs at least 5 * 1024 * 1024 = 5,242,880 bytes free.
        File appDir = UtilStorage.getStorageDirByMinFreeSpace(
                context,
                DefJalnotiaApp.SDCARD_FOLDER,
                5 * 1024 * 1024,
                true);
        if (appDir == null) {
            this.filePath = null;
        } else {
            File dbNew = new File(appDir, context.getString(R.string.sdcard_jalnotia_db_new));
            // The current file wins. The legacy file is used only when the current one is missing,
            // and with neither, filePath stays null and every read returns an empty list.
            if (!dbNew.exists()) {
                File dbOld = new File(appDir, DefJalnotiaApp.SDCARD_JALNOTIA_DB_OLD);
                if (!dbOld.exists()) {
                    this.filePath = null;
                } else {
                    this.filePath = dbOld.getAbsolutePath();
                }
            } else {
                this.filePath = dbNew.getAbsolutePath();
            }
        }
    }

    /**
     * @return the opened database, or null if the file is missing or cannot be opened
     */
    private SQLiteDatabase getWritableDatabase() {
        // A null path means no database file was found at construction time.
        if (this.filePath == null) {
            return null;
        }
        File dbFile = new File(this.filePath);
        boolean dbFileExists;
        try {
            dbFileExists = dbFile.exists();
        } catch (Exception e) {
            return null;
        }
        if (!dbFileExists) {
            return null;
        }
        SQLiteDatabase rtdb = null;
        synchronized (this.context.getString(R.string.sdcard_jalnotia_db_new)) {
            try {
                // NO_LOCALIZED_COLLATORS skips locale collator setup. Open errors are swallowed,
                // so the result is null on failure.
                rtdb = SQLiteDatabase.openDatabase(
                        this.filePath,
                        null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
            }
        }
        return rtdb;
    }

    public ArrayList<AppEntry> getListApp() {
        ArrayList<AppEntry> apps = new ArrayList<>();
        ArrayList<AppEntry> installapps = new ArrayList<>();
        // get sql lite database
        SQLiteDatabase appDB = this.getWritableDatabase();
        // An empty list rather than null lets callers bind the result directly.
        if (appDB == null) {
            return apps;
        }
        // With no format specifiers, String.format returns the query unchanged.
        String query_enviet = String.format(Locale.ENGLISH,
                "SELECT * FROM app order by weight asc");
        // Non-Vietnamese users see only rows flagged is_global = '1'.
        String query_forigner = String.format(Locale.ENGLISH,
                "SELECT * FROM app " + "WHERE is_global = '1' order by weight asc");
        synchronized (this.context.getString(R.string.sdcard_jalnotia_db_new)) {
            Cursor cursor = null;
            try {

                if(UtilLanguage.isVietnamese(context)){
                    cursor = appDB.rawQuery(query_enviet,null);
                }else {
                    cursor = appDB.rawQuery(query_forigner,null);
                }

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        AppEntry obj = new AppEntry();
                        // set field value
                        obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        // Vietnamese users read name_vi and des_vi with no fallback.
                        if(UtilLanguage.isVietnamese(context)){
                            obj.setName(cursor.getString(cursor.getColumnIndex("name_vi")));
                            obj.setDes(cursor.getString(cursor.getColumnIndex("des_vi")));
                        }else {
                            // The column name is built from the device language code, so a code
                            // "fr" reads name_fr. If that lookup throws, for instance when the
                            // column doesn't exist, name_en is read instead.
                            try {
                                obj.setName(cursor.getString(cursor.getColumnIndex("name_" + UtilLanguage.getLangCodeForDb(context))));
                            }catch (Exception e){
                                obj.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                            }

                            try {
                                obj.setDes(cursor.getString(cursor.getColumnIndex("des_" + UtilLanguage.getLangCodeForDb(context))));
                            }catch (Exception e){
                                obj.setDes(cursor.getString(cursor.getColumnIndex("des_en")));
                            }
                        }
                        obj.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                        // The link is the URL_ICON_APP prefix plus the icon value plus ".png", so
                        // an icon "abc" ends in "abc.png".
                        obj.setLinkIcon(DefJalnotiaApp.URL_ICON_APP + obj.getIcon() + DefJalnotiaApp.TYPE_IMAGE_ICON_APP);
                        obj.setStrpackage(cursor.getString(cursor.getColumnIndex("package")));

                        // Drops the running app and its paired variant: if the running package is
                        // "x.ypro", an entry "x.y" is excluded, because "x.y" + "pro" equals it.
                        if(!context.getPackageName().equals(obj.getStrpackage()) && !context.getPackageName().equals(obj.getStrpackage() + "pro")) {
                            // Installed apps go to a second list that is appended at the end, so
                            // uninstalled apps come first and each group keeps its weight order.
                            if (!UtilFunction.isAppInstall(context, obj.getStrpackage())) {
                                apps.add(obj);
                            } else {
                                installapps.add(obj);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // The cursor and database are closed inside the same synchronized block, after reading
            // ends either normally or by exception.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            try {
                appDB.close();
            } catch (Exception e) {
            }
        }

        if(installapps.size() > 0){
            for(AppEntry ap : installapps){
                apps.add(ap);
            }
        }
        return apps;
    }
}
