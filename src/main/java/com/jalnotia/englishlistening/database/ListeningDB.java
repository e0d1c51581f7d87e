/*
 * Reads lesson lists from a prebuilt SQLite file picked by content type and turns each row into a
 * GeneralEntry. Every public query opens the file through getWritableDatabase and runs one SELECT
 * inside a block locked on the object Def.getDbName returns for the type. It then copies the rows
 * into entries and closes both cursor and database, so no connection outlives a call. A missing or
 * unopenable file yields an empty list, and most read failures end the loop quietly with the rows
 * gathered so far. Many queries keep the first rows up to a count, then keep later rows only when
 * isActiveByAds accepts them.
 */
package com.jalnotia.englishlistening.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import mivavo.lib.common.UtilFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each instance holds one database path and one content type, both fixed at construction, so
 * reading another type needs a new instance. No connection is kept between calls, so the public
 * methods can be called alone and in any order, and each one opens and closes its own connection.
 */
public class ListeningDB {

    /**
     * Resolved once in the constructor and never changed. When Util.getDatabasePath gives null,
     * getWritableDatabase returns null and every query returns an empty list without touching the
     * lock.
     */
    private String filePath;
    /**
     * Passed to UtilLanguage to choose between language columns and to isActiveByAds, which
     * decides whether a row past the free count is kept, deferred or dropped.
     */
    protected Context context;
    /**
     * Chooses the table through getTableName and the lock object through Def.getDbName. Most
     * methods also stamp it onto each entry with setType; getLessonChem and getLessonChemLimited
     * stamp 16 instead.
     */
    private int contentType = 0;

    /**
     * The path is looked up before the type is stored, so Util.getDatabasePath works only from its
     * arguments. After this the instance is bound to that one file and table for its whole life.
     */
    public ListeningDB(Context context, int type) {
        filePath = Util.getDatabasePath(context, type);
        contentType = type;
        this.context = context;
    }

    /**
     * Returns an open connection or null and never creates the file. Null comes back when the path
     * is null, when the existence check throws, when the file is absent, or when openDatabase
     * throws. The caller owns a non-null result and must close it, which every query below does at
     * its end.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (filePath == null) {
            return null;
        }

        boolean isExisted;
        try {
            File f = new File(filePath);
            isExisted = f.exists();
        } catch (Exception ex) {
            return null;
        }

        if (!isExisted) {
            return null;
        }

        SQLiteDatabase ret = null;
        // The open runs under the same lock the queries use, so it waits while a query of the same
        // type holds it. The lock is released on return, and the caller takes it again for its own
        // query.
        synchronized (Def.getDbName(contentType)) {
            try {
                // NO_LOCALIZED_COLLATORS skips setting up locale collators. No OPEN_READONLY flag
                // is passed, so the file is opened read-write and must be writable as well as
                // present, or the catch turns the failure into null.
                ret = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception e) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Returns every row of the type's table, highest no first, reading title, transcript, time,
     * video id, suggestion and orientation. The first 14 rows are kept in order. Later rows that
     * isActiveByAds accepts follow at once, and the rejected ones are moved to the end. With 20
     * rows where only rows 16 and 18 are accepted, the order is rows 1 to 14, then 16, 18, then
     * 15, 17, 19, 20.
     */
    public ArrayList<GeneralEntry> getVideoLessons() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        // Checking before taking the lock means a missing file costs no waiting and gives an empty
        // list straight away.
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        // The table name comes from getTableName. Locale.ENGLISH keeps String.format output the
        // same whatever the device locale is.
        String command = String.format(Locale.ENGLISH, "SELECT * FROM %s order by no desc", getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    // Counts only the rows taken by the free branch, so once it reaches 14 every
                    // later row goes through the isActiveByAds check.
                    int countTmp = 0;
                    while (true) {
                        if (!cursor.moveToNext()) {
                            // add shown later, only when every row was read
                            cloned.addAll(shownLaterList);
                            break;
                        }
                        // _id and title are read outside any inner try. A row missing either
                        // column throws to the outer catch, which keeps the rows already in cloned
                        // but never appends the deferred ones.
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // get transcript and time
                        if (contentType != 14) {
                            // Type 14 rows skip transcript and time. A missing descript column is
                            // ignored and leaves the transcript unset. A failure reading time
                            // breaks out of the whole loop, so the remaining rows and the deferred
                            // list are not returned.
                            try {
                                entry.setTranscript(cursor.getString(cursor.getColumnIndex("descript")));
                            } catch (Exception ex) {
                            }
                            try {
                                entry.setTime(cursor.getString(cursor.getColumnIndex("time")));
                            } catch (Exception ex) {
                                break;
                            }
                        }

                        // get videoid
                        try {
                            // A missing video_id column falls back to an empty id instead of
                            // leaving the field unset. The nested break runs only if that fallback
                            // setter itself throws.
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                entry.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            // Vietnamese users read suggest_vi and everyone else reads suggest. If
                            // the chosen column is missing, the suggestion becomes an empty string
                            // and reading goes on.
                            if (!UtilLanguage.isVietnamese(context)) {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                entry.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        try {
                            // Orientation is optional. A missing vertical column is swallowed and
                            // leaves whatever value the entry had after construction.
                            int vertical = cursor.getInt(cursor.getColumnIndex("vertical"));
                            entry.setVertical(vertical);
                        } catch (Exception ex) {
                        }

                        // set type
                        try {
                            // The type is set before isActiveByAds is asked about the entry. Any
                            // exception in this block closes the cursor at once and nulls it, so
                            // the shared close step below does not close it a second time. The
                            // rows gathered so far are still returned.
                            entry.setType(contentType);

                            // add to list
                            if (countTmp < 14) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                // Past the first 14 rows, accepted entries keep their place in the
                                // newest-first order, and rejected ones wait in shownLaterList
                                // until the cursor is exhausted.
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    shownLaterList.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {

            }

            // close cursor
            if (cursor != null) {
                // The close is wrapped so that an error while closing the cursor cannot skip the
                // database close that follows.
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                // The database is closed while the lock is still held, so the next query of this
                // type opens a fresh connection only after this one is closed. Nulling the local
                // reference only drops it.
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads the same columns as getVideoLessons but drops rejected rows past the limit instead of
     * deferring them. With limit 5 and 8 rows where only row 7 is accepted, the result is rows 1
     * to 5 and then 7. A limit of zero or less sends every row through the check, so only accepted
     * rows come back.
     */
    public ArrayList<GeneralEntry> getVideoLessonsLimited(int limit) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        // No SQL LIMIT is added, because accepted rows past the limit must still be read and
        // returned.
        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    // Increased only on the free branch, so at most limit rows get in without the
                    // isActiveByAds check.
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // get transcript and time
                        if (contentType != 14) {
                            try {
                                entry.setTranscript(cursor.getString(cursor.getColumnIndex("descript")));
                            } catch (Exception ex) {
                            }
                            try {
                                // As in getVideoLessons, a failure reading time ends the loop.
                                // Nothing is deferred here, so the caller gets exactly the rows
                                // added before that row.
                                entry.setTime(cursor.getString(cursor.getColumnIndex("time")));
                            } catch (Exception ex) {
                                break;
                            }
                        }

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                entry.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            if (!UtilLanguage.isVietnamese(context)) {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                entry.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        try {
                            int vertical = cursor.getInt(cursor.getColumnIndex("vertical"));
                            entry.setVertical(vertical);
                        } catch (Exception ex) {
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            // add to list
                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                // A rejected row past the limit is simply skipped. The loop goes
                                // on, and later accepted rows are still appended.
                                if (entry.isActiveByAds(context)) {

                                    cloned.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            // The cursor is closed and nulled before the break so that the shared
                            // close step below leaves it alone.
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Works like getVideoLessonsLimited, but the first row past the limit that isActiveByAds
     * rejects is kept as a locked entry inserted at index position, and later rejected rows are
     * dropped. With limit 3 and position 1 over rows A to F, where D is rejected, E accepted and F
     * rejected, the result is A, D, B, C, E, with D locked.
     */
    public ArrayList<GeneralEntry> getVideoLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    // Makes sure that each call inserts at most one locked entry, however many
                    // rows are rejected.
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // get transcript and time
                        if (contentType != 14) {
                            try {
                                entry.setTranscript(cursor.getString(cursor.getColumnIndex("descript")));
                            } catch (Exception ex) {
                            }
                            try {
                                entry.setTime(cursor.getString(cursor.getColumnIndex("time")));
                            } catch (Exception ex) {
                                break;
                            }
                        }

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                entry.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            if (!UtilLanguage.isVietnamese(context)) {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                entry.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        try {
                            int vertical = cursor.getInt(cursor.getColumnIndex("vertical"));
                            entry.setVertical(vertical);
                        } catch (Exception ex) {
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            // add to list
                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {

                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        // The lock flag is set before the insert. add(position,
                                        // entry) shifts later items to the right, and it throws
                                        // IndexOutOfBoundsException when position is negative or
                                        // larger than the list's current size. The catch below
                                        // then closes the cursor, ends reading and returns the
                                        // list as built so far.
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads the topic table rather than the type's mapped table and takes the title from the en
     * column. It applies the same 14-row rule as getVideoLessons: accepted rows past 14 stay in
     * place and rejected ones move to the end.
     */
    public ArrayList<GeneralEntry> getCommunication() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        // The table name is fixed here, so contentType only chooses the lock object and the type
        // stamped on entries.
        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "topic");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("en")));

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            // A missing video_id column gives an empty id. No nested guard is
                            // needed because this fallback is the last step of the catch.
                            entry.setVideoId("");
                        }

                        // set type
                        entry.setType(contentType);

                        // Unlike the video methods, the type and list steps here are outside any
                        // inner try. An exception goes straight to the outer catch, and the
                        // deferred rows are then not appended.
                        if (countTmp < 14) {
                            cloned.add(entry);
                            countTmp++;
                        } else {
                            if (entry.isActiveByAds(context)) {
                                cloned.add(entry);
                            } else {
                                shownLaterList.add(entry);
                            }
                        }
                    }

                    // add shown later
                    cloned.addAll(shownLaterList);
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Topic-table counterpart of getVideoLessonsLimited. The first limit rows are kept, later rows
     * are kept only when accepted, and rejected ones are dropped. With limit 2 and rows A to D
     * where only C is accepted, the result is A, B, C.
     */
    public ArrayList<GeneralEntry> getCommunicationLimited(int limit) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "topic");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                // The whole table is read newest first, and the cut-off is applied in Java because
                // accepted rows past the limit are still included.
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("en")));

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            entry.setVideoId("");
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                // Rows past the limit that fail the check are skipped and never
                                // reach the list.
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Topic-table counterpart of getVideoLimitedForHome. It inserts one locked entry at position
     * for the first rejected row past the limit, and it stops reading when position lies outside
     * the list at that moment.
     */
    public ArrayList<GeneralEntry> getCommunicationLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "topic");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("en")));

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            entry.setVideoId("");
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        // With limit 4 and position 0, the first rejected row
                                        // after the fourth becomes the new head of the list, and
                                        // the four free rows move down by one.
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads id, title and the audio column (stored through setMp3) from the type's table and
     * applies the 14-row rule, moving rejected rows to the end. The audio read has no guard, so a
     * missing column ends the loop through the outer catch, which keeps the rows in cloned but
     * drops the deferred ones.
     */
    public ArrayList<GeneralEntry> getReading() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        entry.setMp3(cursor.getString(cursor.getColumnIndex("audio")));

                        // set type
                        entry.setType(contentType);

                        if (countTmp < 14) {
                            cloned.add(entry);
                            countTmp++;
                        } else {
                            if (entry.isActiveByAds(context)) {
                                cloned.add(entry);
                            } else {
                                shownLaterList.add(entry);
                            }
                        }
                    }

                    // add shown later
                    cloned.addAll(shownLaterList);
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reading counterpart of the limited pattern: the first limit rows are free, later accepted
     * rows are appended, and rejected rows are dropped.
     */
    public ArrayList<GeneralEntry> getReadingLimited(int limit) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // Read outside the inner try, so a missing audio column throws to the
                        // outer catch without first closing the cursor. The shared close step
                        // below then closes it.
                        entry.setMp3(cursor.getString(cursor.getColumnIndex("audio")));

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reading counterpart of the home pattern, with one locked entry inserted at position for the
     * first rejected row past the limit.
     */
    public ArrayList<GeneralEntry> getReadingLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        entry.setMp3(cursor.getString(cursor.getColumnIndex("audio")));

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads only id and title from the type's table and then applies the 14-row rule, with
     * rejected rows moved after all the others.
     */
    public ArrayList<GeneralEntry> getPronunciation() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // set type
                        entry.setType(contentType);

                        if (countTmp < 14) {
                            cloned.add(entry);
                            countTmp++;
                        } else {
                            if (entry.isActiveByAds(context)) {
                                cloned.add(entry);
                            } else {
                                shownLaterList.add(entry);
                            }
                        }
                    }

                    // add shown later
                    cloned.addAll(shownLaterList);
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Pronunciation counterpart of the limited pattern. For example, limit 10 over 30 rows returns
     * the 10 newest rows plus every accepted row among the other 20.
     */
    public ArrayList<GeneralEntry> getPronunciationLimited(int limit) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Pronunciation counterpart of the home pattern. If every row past the limit is accepted, no
     * locked entry is inserted and position is never used.
     */
    public ArrayList<GeneralEntry> getPronunciationLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                getTableName(contentType));

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Maps a content type to a table name. Any type not listed falls back to movie_trailer, the
     * same name type 14 gives explicitly, and types 8, 18 and 19 share story. Only the methods
     * that call this method pick their table by type; the others name their table directly.
     */
    private String getTableName(int contentType) {
        String tableName = "movie_trailer";
        // Every case ends in break, so only the matching case sets the name, and the grouped
        // labels for story fall through to one assignment.
        switch (contentType) {
            case 3:
                tableName = "recommend"; break;
            case 7:
                tableName = "interesting"; break;
            case 8:
            case 18:
            case 19:
                tableName = "story"; break;
            case 14:
                tableName = "movie_trailer"; break;
            case 17:
                tableName = "shorts"; break;
            case 21:
                tableName = "reading"; break;
            case 22:
                tableName = "pronunciation"; break;
        }

        return tableName;
    }

    /**
     * Reads the lesson table with title, type (stored through setTypeImageText), image_topic and
     * video_id, then applies the 14-row rule. None of these reads is guarded, so a missing column
     * ends the loop through the outer catch, which returns only the rows already added to cloned.
     */
    public ArrayList<GeneralEntry> getLesson() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setTypeImageText(cursor.getInt(cursor.getColumnIndex("type")));
                        entry.setImageTopic(cursor.getString(cursor.getColumnIndex("image_topic")));
                        entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));

                        // set type
                        entry.setType(contentType);

                        if (countTmp < 14) {
                            cloned.add(entry);
                            countTmp++;
                        } else {
                            if (entry.isActiveByAds(context)) {
                                cloned.add(entry);
                            } else {
                                shownLaterList.add(entry);
                            }
                        }
                    }

                    // add shown later
                    cloned.addAll(shownLaterList);
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Lesson-table version of the home pattern. The first limit rows are free, accepted later rows
     * are appended, and the first rejected row is inserted locked at position.
     */
    public ArrayList<GeneralEntry> getLessonLimited(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setTypeImageText(cursor.getInt(cursor.getColumnIndex("type")));
                        entry.setImageTopic(cursor.getString(cursor.getColumnIndex("image_topic")));
                        // These column reads sit outside the inner try, so a failure here skips
                        // the early close below and leaves cleanup to the shared close step after
                        // the outer catch.
                        entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads only _id from the lesson table. Each entry gets type 16 whatever this instance's
     * contentType is, plus an image link made from a fixed base and the id, so id 42 gives a link
     * ending in 42.png. The 14-row rule then orders the entries, and no title is set.
     */
    public ArrayList<GeneralEntry> getLessonChem() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                        // set type
                        entry.setType(16);

                        // The link is built from getId after setId, so it always matches the row's
                        // _id.
                        entry.setLinkImage("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/chemstories/image/" + entry.getId() + ".png");

                        if (countTmp < 14) {
                            cloned.add(entry);
                            countTmp++;
                        } else {
                            if (entry.isActiveByAds(context)) {
                                cloned.add(entry);
                            } else {
                                shownLaterList.add(entry);
                            }
                        }
                    }

                    // add shown later
                    cloned.addAll(shownLaterList);
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Home-pattern version of getLessonChem. The fixed type and the image link are set inside the
     * guarded block, so any failure while building an entry also closes the cursor and stops
     * reading.
     */
    public ArrayList<GeneralEntry> getLessonChemLimited(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                        // set type
                        try {
                            entry.setType(16);

                            entry.setLinkImage("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/chemstories/image/" + entry.getId() + ".png");

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Returns every lesson-table row newest first, with no free count and no isActiveByAds check.
     * The description comes from the vi column and, like the other columns here, is read without a
     * guard, so a missing column ends the loop with the rows added so far.
     */
    public ArrayList<GeneralEntry> getEntertainment() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setTypeImageText(cursor.getInt(cursor.getColumnIndex("type")));
                        entry.setDescription(cursor.getString(cursor.getColumnIndex("vi")));
                        entry.setImageTopic(cursor.getString(cursor.getColumnIndex("image_topic")));
                        entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));

                        // set type
                        try {
                            entry.setType(contentType);

                            // Every row that reaches this point is added, so the list order
                            // matches the cursor order.
                            cloned.add(entry);
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads the fix table in ascending _id order and keeps only each id, its re_download value and
     * the instance's type. No ads check or reordering applies here.
     */
    public ArrayList<GeneralEntry> getFixLesson() {
        ArrayList<GeneralEntry> listVideo = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return listVideo;
        }
        // data source

        synchronized (Def.getDbName(contentType)) {
            try {
                // A fixed query, so this method does not depend on getTableName; only the file and
                // the lock depend on contentType.
                cursor = db.rawQuery("SELECT * FROM fix ORDER BY _id ASC", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        GeneralEntry item = new GeneralEntry();
                        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        item.setReDownload(cursor.getInt(cursor.getColumnIndex("re_download")));
                        item.setType(contentType);

                        listVideo.add(item);
                    }
                }
            } catch (Exception e) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }


        return listVideo;
    }

    /**
     * Reads the data table with title, transcript and time, and builds an image address from the
     * id. It then applies the 14-row rule with rejected rows moved to the end. Those deferred rows
     * are appended only when the cursor is exhausted, so any break out of the loop leaves them
     * out.
     */
    public ArrayList<GeneralEntry> getConversation() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        // String.format receives no arguments here, so the SQL text is used exactly as written.
        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM data order by no desc");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    while (true) {
                        if (!cursor.moveToNext()) {
                            // add shown later, only when every row was read
                            cloned.addAll(shownLaterList);
                            break;
                        }
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        // transcript and time are read without guards, so a missing column throws
                        // to the outer catch, ending the loop before the deferred rows are
                        // appended.
                        entry.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
                        entry.setTime(cursor.getString(cursor.getColumnIndex("time")));
                        // The address is a fixed base followed by the id and .png, so id 7 gives
                        // an address ending in 7.png.
                        entry.setImageUrl("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/image/conversation/" + entry.getId() + ".png");

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                entry.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            if (!UtilLanguage.isVietnamese(context)) {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                entry.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < 14) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    shownLaterList.add(entry);
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads the same columns as getConversation but applies no ads check. A positive limit becomes
     * a SQL LIMIT, so limit 10 returns at most the 10 newest rows. Zero or less adds no clause and
     * returns every row.
     */
    public ArrayList<GeneralEntry> getConversationLimited(int limit) {
        ArrayList<GeneralEntry> listMovies = new ArrayList<>();

        Cursor cursor = null;
        StringBuilder command = new StringBuilder();
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return listMovies;
        }
        // data source
        command.append("SELECT * FROM ");
        command.append("data");
        command.append(" ORDER BY no DESC");

        if (limit > 0) {
            // The limit is an int appended to the SQL text, so only digits can appear after LIMIT.
            command.append(" LIMIT ").append(limit);
        }

        synchronized (Def.getDbName(contentType)) {
            try {
                cursor = db.rawQuery(command.toString(), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        GeneralEntry item = new GeneralEntry();
                        item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        item.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
                        item.setTime(cursor.getString(cursor.getColumnIndex("time")));
                        item.setImageUrl("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/image/conversation/" + item.getId() + ".png");

                        // get videoid
                        try {
                            item.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                item.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            if (!UtilLanguage.isVietnamese(context)) {
                                item.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                item.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                item.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // The type is set without a guard. An exception here reaches the outer
                        // catch, and the rows already in listMovies are still returned.
                        item.setType(contentType);
                        listMovies.add(item);
                    }
                }
            } catch (Exception e) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return listMovies;
    }

    /**
     * Conversation version of the home pattern over the data table. One locked entry is inserted
     * at position for the first rejected row past the limit.
     */
    public ArrayList<GeneralEntry> getConversationLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by no desc",
                "data");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
                        entry.setTime(cursor.getString(cursor.getColumnIndex("time")));
                        entry.setImageUrl("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/image/conversation/" + entry.getId() + ".png");

                        // get videoid
                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
                        } catch (Exception ex) {
                            try {
                                entry.setVideoId("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // get suggestion
                        try {
                            if (!UtilLanguage.isVietnamese(context)) {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
                            } else {
                                entry.setSuggest(cursor.getString(cursor.getColumnIndex("suggest_vi")));
                            }
                        } catch (Exception ex) {
                            try {
                                entry.setSuggest("");
                            } catch (Exception ex1) {
                                break;
                            }
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Reads the lesson rows of one level, highest weight first, and builds audio and image
     * addresses from Def's bases plus the id. Levels below 4 have their transcript passed through
     * UtilFunction.decryption with the id as key; higher levels read it as stored. Unlike the
     * other queries, a RuntimeException while reading rows is rethrown after cleanup.
     */
    public ArrayList<GeneralEntry> getLessonList(int level) {
        ArrayList<GeneralEntry> listUnit = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return listUnit;
        }

        // level is an int formatted with %d, so only digits and a minus sign can reach the SQL
        // text.
        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM lesson where level = %d order by weight desc", level);

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                // A failed query is swallowed and leaves the cursor null. The method then skips
                // the loop, closes the database and returns an empty list.
                cursor = db.rawQuery(command, null);
            } catch (Exception e) {
            }

            if (cursor != null) {
                try {
                while (cursor.moveToNext()) {
                    GeneralEntry item = new GeneralEntry();
                    item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    // Audio is Def.getUrlMp plus the id plus .mp3. The image name ends with
                    // Def.getTypeImageName, so its extension follows the content type rather than
                    // being fixed here.
                    item.setUrlAudio(Def.getUrlMp(contentType) + item.getId() + ".mp3");
                    item.setImageUrl(Def.getUrlImag(contentType) + item.getId() + Def.getTypeImageName(contentType));

                    // transcripts of the first levels are stored encrypted
                    if (level < 4) {
                        // The id is passed as the second argument, so the same text stored under
                        // two different ids goes through decryption with different keys.
                        item.setTranscript(UtilFunction.decryption(cursor.getString(
                                cursor.getColumnIndex("transcript")), item.getId()));
                    } else {
                        item.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
                    }


                    try {
                        // This family reads the video column, not video_id. A missing column gives
                        // an empty id.
                        item.setVideoId(cursor.getString(cursor.getColumnIndex("video")));
                    } catch (Exception ex) {
                        item.setVideoId("");
                    }

                    item.setType(contentType);
                    listUnit.add(item);
                }
                } catch (RuntimeException e) {
                    // The cursor and database are closed before rethrowing because the throw skips
                    // the close steps below. Leaving the synchronized block on the way out
                    // releases the lock.
                    cursor.close();
                    db.close();
                    throw e;
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
            }
        }

        return listUnit;
    }

    /**
     * Reads every lesson row by weight, always decrypting the transcript with the id as key, and
     * applies the 14-row rule. The query and loop share one try, so a failure anywhere keeps the
     * rows already added to cloned but drops the deferred ones.
     */
    public ArrayList<GeneralEntry> getBasicLessons() {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();
        ArrayList<GeneralEntry> shownLaterList = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM lesson order by weight desc");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);

            if (cursor != null) {
                int countTmp = 0;
                while (cursor.moveToNext()) {
                    GeneralEntry entry = new GeneralEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    entry.setUrlAudio(Def.getUrlMp(contentType) + entry.getId() + ".mp3");
                    entry.setImageUrl(Def.getUrlImag(contentType) + entry.getId() + Def.getTypeImageName(contentType));
                    // Every level here goes through decryption, unlike getLessonList, which
                    // decrypts only levels below 4.
                    entry.setTranscript(UtilFunction.decryption(cursor.getString(cursor.getColumnIndex("transcript")), entry.getId()));

                    try {
                        entry.setVideoId(cursor.getString(cursor.getColumnIndex("video")));
                    } catch (Exception ex) {
                        entry.setVideoId("");
                    }

                    // set type
                    entry.setType(contentType);

                    if (countTmp < 14) {
                        cloned.add(entry);
                        countTmp++;
                    } else {
                        if (entry.isActiveByAds(context)) {
                            cloned.add(entry);
                        } else {
                            shownLaterList.add(entry);
                        }
                    }
                }

                // add shown later
                cloned.addAll(shownLaterList);
            }
            } catch (Exception ex) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
            }
        }

        return cloned;
    }

    /**
     * Same columns as getBasicLessons but with no ads check. A positive limit becomes a SQL LIMIT,
     * so limit 5 yields at most the five heaviest lessons, and zero or less returns every row.
     */
    public ArrayList<GeneralEntry> getBasicLessonsLimited(int limit) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        StringBuilder command = new StringBuilder();
        command.append("SELECT * FROM ");
        command.append("lesson");
        command.append(" ORDER BY weight DESC");

        if (limit > 0) {
            command.append(" LIMIT ").append(limit);
        }

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command.toString(), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setUrlAudio(Def.getUrlMp(contentType) + entry.getId() + ".mp3");
                        entry.setImageUrl(Def.getUrlImag(contentType) + entry.getId() + Def.getTypeImageName(contentType));
                        entry.setTranscript(UtilFunction.decryption(cursor.getString(cursor.getColumnIndex("transcript")), entry.getId()));

                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video")));
                        } catch (Exception ex) {
                            entry.setVideoId("");
                        }

                        entry.setType(contentType);
                        cloned.add(entry);
                    }
                }
            } catch (Exception ex) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
            }
        }

        return cloned;
    }

    /**
     * Home pattern over the lesson table ordered by weight, with decrypted transcripts. One locked
     * entry is inserted at position for the first rejected row past the limit.
     */
    public ArrayList<GeneralEntry> getBasicLessonsLimitedForHome(int limit, int position) {
        ArrayList<GeneralEntry> cloned = new ArrayList<>();

        // create command

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return cloned;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM %s order by weight desc",
                "lesson");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);
                if (cursor != null) {
                    int countTmp = 0;
                    boolean isLockAdded = false;
                    while (cursor.moveToNext()) {
                        GeneralEntry entry = new GeneralEntry();
                        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        entry.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        entry.setUrlAudio(Def.getUrlMp(contentType) + entry.getId() + ".mp3");
                        entry.setImageUrl(Def.getUrlImag(contentType) + entry.getId() + Def.getTypeImageName(contentType));
                        entry.setTranscript(UtilFunction.decryption(cursor.getString(cursor.getColumnIndex("transcript")), entry.getId()));

                        try {
                            entry.setVideoId(cursor.getString(cursor.getColumnIndex("video")));
                        } catch (Exception ex) {
                            entry.setVideoId("");
                        }

                        // set type
                        try {
                            entry.setType(contentType);

                            if (countTmp < limit) {
                                cloned.add(entry);
                                countTmp++;
                            } else {
                                if (entry.isActiveByAds(context)) {
                                    cloned.add(entry);
                                } else {
                                    if (!isLockAdded) {
                                        entry.setVisibleLock(true);
                                        cloned.add(position, entry);
                                        isLockAdded = true;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            cursor.close();
                            cursor = null;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // close cursor
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception ex) {
                }
            }

            try {
                db.close();
                db = null;
            } catch (Exception ex) {
            }
        }

        return cloned;
    }

    /**
     * Returns every lesson row by weight with no ads check. Unlike getBasicLessons, it stores the
     * transcript as read, without decryption.
     */
    public ArrayList<GeneralEntry> getAdvancedLessons() {
        ArrayList<GeneralEntry> listUnit = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return listUnit;
        }

        String command = String.format(Locale.ENGLISH,
                "SELECT * FROM lesson order by weight desc");

        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                // The query and loop share the outer try, so a missing column returns the rows
                // read so far instead of an empty list.
                cursor = db.rawQuery(command, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GeneralEntry item = new GeneralEntry();
                    item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    item.setUrlAudio(Def.getUrlMp(contentType) + item.getId() + ".mp3");
                    item.setImageUrl(Def.getUrlImag(contentType) + item.getId() + Def.getTypeImageName(contentType));
                    item.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));

                    try {
                        item.setVideoId(cursor.getString(cursor.getColumnIndex("video")));
                    } catch (Exception ex) {
                        item.setVideoId("");
                    }

                    item.setType(contentType);
                    listUnit.add(item);
                }
            }
            } catch (Exception e) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
            }
        }

        return listUnit;
    }

    /**
     * Reads the example rows for one lesson in _id order. Type 1 decrypts the example with the id
     * as key, takes its description from the column named by UtilLanguage.getLangCodeForDb and
     * falls back to empty, and builds audio from the lesson and id. Other types read the example
     * and its mean column as stored and build audio from the example text.
     */
    public ArrayList<GeneralEntry> getExamples(int lesson) {
        ArrayList<GeneralEntry> listCategories = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return listCategories;
        }
        // lesson is an int formatted with %d, so only digits and a minus sign can reach the SQL
        // text.
        String command = String.format(Locale.ENGLISH, "SELECT * FROM examples where lesson = %d order by _id asc", lesson);
        synchronized (Def.getDbName(contentType)) {
            // data source
            try {
                cursor = db.rawQuery(command, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GeneralEntry item = new GeneralEntry();
                    item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setType(contentType);


                    if (contentType == 1) {
                        item.setTitle(UtilFunction.decryption(cursor.getString(cursor.getColumnIndex("example")), item.getId()));
                        try {
                            // The column name depends on the device language. A missing column
                            // gives an empty description instead of ending the loop.
                            item.setDescription(cursor.getString(cursor.getColumnIndex(
                                    UtilLanguage.getLangCodeForDb(context))));
                        } catch (Exception ex) {
                            item.setDescription("");
                        }
                        // The path nests the lesson number and then the id, so lesson 3 with id 12
                        // gives a path ending in lesson_3/12.mp3.
                        item.setUrlAudio("http://203.0.113.10/englishspeakingfhirhtuo/mp3/example/lesson_" + lesson + "/" + item.getId() + ".mp3");
                    } else {
                        item.setTitle(cursor.getString(cursor.getColumnIndex("example")));
                        item.setDescription(cursor.getString(cursor.getColumnIndex("mean")));
                        // The file name is the title trimmed, lowercased with English rules and
                        // with spaces turned into underscores, so " Good Morning " becomes
                        // good_morning.mp3. A null example makes trim throw, and the outer catch
                        // then ends reading and returns the items gathered so far.
                        item.setUrlAudio("http://203.0.113.10/dataqhouani/app/dictionary/en/us/"
                                + item.getTitle().trim().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3");

                    }


                    // Items are added in _id order, and no ads check or free count applies here.
                    listCategories.add(item);
                }
            }
            } catch (Exception e) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                    cursor = null;
                } catch (Exception e) {
                }
            }
            try {
                db.close();
                db = null;
            } catch (Exception e) {
            }
        }

        return listCategories;
    }

}
