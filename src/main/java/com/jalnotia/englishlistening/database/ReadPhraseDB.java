package com.jalnotia.englishlistening.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the phrases of one communication topic from the file CommunicationActivity downloads,
 * jalnotia.englishlistening/phrase/data/<topicId>_.db. Table phrase: _id, en (the phrase) and one
 * column per UI language code as UtilLanguage.getLangCodeForDb gives it (vi, zhCN, ...) holding
 * the translation. When the file is absent the list is empty.
 */
public class ReadPhraseDB {

    /**
     * Null when the topic file is not there.
     */
    private final String filePath;
    protected Context context;

    public ReadPhraseDB(Context context, int topicId) {
        this.context = context;
        File file = UtilStorage.getCacheFile(context,
                "jalnotia.englishlistening" + File.separator + "phrase" + File.separator + "data",
                topicId + "_" + ".db");
        filePath = file == null ? null : file.getAbsolutePath();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (filePath == null) {
            return null;
        }
        try {
            return SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Phrases in _id order, as type-20 entries. The description is the translation in the UI
     * language; an English UI, or a language the file has no column for, gets an empty
     * description and the translate button instead.
     */
    public ArrayList<GeneralEntry> getListPhrase() {
        ArrayList<GeneralEntry> phrases = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return phrases;
        }
        String langColumn = UtilLanguage.getLangCodeForDb(context);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM phrase ORDER BY _id ASC", null);
            while (cursor.moveToNext()) {
                GeneralEntry entry = new GeneralEntry();
                entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                entry.setTitle(cursor.getString(cursor.getColumnIndex("en")));
                entry.setType(20);
                String translation = "";
                if (!"en".equals(langColumn)) {
                    try {
                        translation = cursor.getString(cursor.getColumnIndex(langColumn));
                    } catch (Exception ex) {
                        translation = "";
                    }
                    if (translation == null) {
                        translation = "";
                    }
                }
                entry.setDescription(translation);
                entry.setShowTranslate(translation.isEmpty());
                phrases.add(entry);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return phrases;
    }
}
