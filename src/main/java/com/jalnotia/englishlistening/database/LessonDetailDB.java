/*
 * Reads lesson text pairs from a separate SQLite file that must already exist at the path
 * Util.getDatabaseLessonDetailPath gives. Each getLessonDetail call opens that file, reads every
 * row of its content table and closes the file again, so no connection is kept between calls.
 */
package com.jalnotia.englishlistening.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.entry.GeneralEntry;

import java.io.File;
import java.util.ArrayList;

public class LessonDetailDB {

	private String filePath = null;
	protected Context context;

	public LessonDetailDB(Context aContext) {
		this.filePath = Util.getDatabaseLessonDetailPath(aContext);
		this.context = aContext;
	}

	/**
	 * Returns null when there is no path, the file is missing, or opening throws; the file is
	 * never created here, so in those cases getLessonDetail returns an empty list.
	 */
	private SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = null;
		if (this.filePath == null) {
			return database;
		}

		File database_file = new File(this.filePath);
		try {
			if (!database_file.exists()) {
				return database;
			}
		} catch (Exception e) {
			return database;
		}

		synchronized (Def.getSdcardLessonDetailDataName(this.context)) {
			try {
				// These flags open the file read-write without setting up a localized collator.
				database = SQLiteDatabase.openDatabase(this.filePath, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
			}
		}

		return database;
	}

	public ArrayList<GeneralEntry> getLessonDetail() {
		SQLiteDatabase database = getWritableDatabase();

		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();
		if (database == null) {
			return arrContent;
		}

		Cursor cursor = null;

		synchronized (Def.getSdcardLessonDetailDataName(this.context)) {
			try {
				cursor = database.rawQuery(
						"SELECT * FROM content ORDER BY _id ASC", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {

						GeneralEntry entry = new GeneralEntry();
						entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
						entry.setTitle(cursor.getString(cursor
								.getColumnIndex("en")));
						entry.setDescription(cursor.getString(cursor
								.getColumnIndex("vi")));

						// Each row's en column becomes the title and its vi column the
						// description; type 6 lets setLessonTodayBookmark match these entries by
						// title against stored bookmarks.
						entry.setType(6);

						arrContent.add(entry);
					}
				}
			} catch (Exception e) {
			}

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}

			try {
				// Closed after every read because the next call opens its own connection.
				database.close();
			} catch (Exception e) {
			}
		}

		return arrContent;
	}
}
