/*
 * Keeps the user's bookmarks in a local SQLite file with two tables: REMIND_TABLE holds words and
 * example sentences, and LESSON_TABLE holds lessons and favorite videos. The add and remove
 * methods rewrite a row by deleting any row with the same key and inserting a fresh one. The get
 * methods read rows back into GeneralEntry objects. The set methods take entries loaded elsewhere,
 * clear their flags, then copy favorite, star, download and layout state from the stored rows that
 * match them. One writable connection, opened in the constructor and kept in db, is shared by all
 * methods, and their queries and writes run under a lock on TAG.
 */
package com.jalnotia.englishlistening.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalnotia.englishlistening.entry.GeneralEntry;

import java.util.ArrayList;

/**
 * Implements DefDataName only to use its table names and SQL strings unqualified.
 */
public class BookMarkDB extends SQLiteOpenHelper implements
		DefDataName {

	// If you change the database schema, you must increment the
	// database version.
	public static final int DATABASE_VERSION = 7;
	public static final String DATABASE_NAME = "bookmark.db";

	/**
	 * Also serves as the lock: being static final, it is the same String object for every
	 * instance, so calls through different BookMarkDB objects are serialized as well.
	 */
	public static final String TAG = BookMarkDB.class.getName();
	/**
	 * Null if opening failed or after closeDatabase; every method checks it before touching the
	 * database.
	 */
	SQLiteDatabase db = null;
	Context context;

	public BookMarkDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

		synchronized (TAG) {
			try {
				// A failure here is swallowed and leaves db null, which onCreate and the later
				// methods test for.
				this.db = this.getWritableDatabase();
			} catch (Exception e) {
			}
			// For a new file getWritableDatabase has already run onCreate; calling it again does
			// no harm because both statements use CREATE TABLE IF NOT EXISTS, and it restores
			// either table if it is absent from an existing file.
			onCreate(this.db);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db == null)
			return;

		synchronized (TAG) {
			db.execSQL(STR_CREATE_REMIND_TABLE);
			db.execSQL(STR_CREATE_LESSON_TABLE);
		}

	}

	/**
	 * Drops both tables whatever oldVersion and newVersion are and recreates them empty, so every
	 * upgrade discards stored bookmarks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db == null)
			return;

		synchronized (TAG) {
			db.execSQL(STR_DROP_REMIND_TABLE);
			db.execSQL(STR_DROP_CATEGORY_TABLE);
		}

		onCreate(db);
	}

	/**
	 * Returns the constant, not a version read from the open file.
	 */
	public int getCurrentVertion() {
		return DATABASE_VERSION;
	}

	/**
	 * After this db stays null because no method here reopens it, so later calls get empty lists,
	 * 0, -1 or no effect until a new BookMarkDB is built.
	 */
	public void closeDatabase() {
		try {
			if (this.db != null) {
				if (this.db.isOpen()) {
					this.db.close();
				}
			}
		} catch (Exception e) {
		}
		this.db = null;
	}

	/**
	 * Saves a word or example row keyed by word_id and type, replacing any earlier row with that
	 * pair. Returns 0 for a null entry and -1 without a database; otherwise it returns the insert
	 * result, which is the new row id or -1 if the insert fails.
	 */
	public long addExampleEntry(GeneralEntry entry) {
		if (entry == null)
			return 0;

		if (this.db == null)
			return -1;

		ContentValues contentValues = new ContentValues();
		contentValues.put("word_id", entry.getId());
		contentValues.put("name", entry.getTitle());
		contentValues.put("trans", entry.getDescription());
		contentValues.put("pinyin", entry.getPronounce());
		contentValues.put("mp3", entry.getUrlAudio());
		contentValues.put("imageUrl", entry.getImageUrl());
		contentValues.put("star", entry.getStar());
		contentValues.put("is_remind", entry.isFavorite());
		contentValues.put("type", entry.getType());

		synchronized (TAG) {
			// Delete and insert share one lock, so no other call synchronized on TAG sees the row
			// missing or doubled between them.
			this.db.delete(REMIND_TABLE,
					"word_id = " + entry.getId() + " and type = " + entry.getType(), null);
			return this.db.insert(REMIND_TABLE, null, contentValues);
		}
	}

	/**
	 * Like addExampleEntry, but keyed by name and type with the title passed as a bound argument;
	 * the mp3 column receives the lesson id, and imageUrl is left NULL.
	 */
	public long addWordTranslate(GeneralEntry entry) {
		if (entry == null)
			return 0;

		if (this.db == null)
			return -1;

		ContentValues contentValues = new ContentValues();
		contentValues.put("word_id", entry.getId());
		contentValues.put("name", entry.getTitle());
		contentValues.put("trans", entry.getDescription());
		contentValues.put("pinyin", entry.getPronounce());
		contentValues.put("mp3", entry.getLessonId());
		contentValues.put("is_remind", entry.isFavorite());
		contentValues.put("type", entry.getType());
		contentValues.put("star", entry.getStar());

		synchronized (TAG) {
			this.db.delete(REMIND_TABLE, "name = ? and type = "
					+ entry.getType(), new String[] { String.valueOf(entry.getTitle()) });
			return this.db.insert(REMIND_TABLE, null, contentValues);
		}
	}

	/**
	 * Types 1 and 2 use the word_id key and any other type uses the name key, so an entry has to
	 * be removed by the same key it was saved with. A null entry throws NullPointerException here,
	 * since getType is called before either null check.
	 */
	public void addBookmarkEntry(GeneralEntry entry) {
		if (entry.getType() == 1
				|| entry.getType() == 2) {
			addExampleEntry(entry);
		} else
			addWordTranslate(entry);
	}

	/**
	 * Deletes by the same name and type key that addWordTranslate uses and returns the count of
	 * rows removed; returns 0 for a null entry and -1 without a database.
	 */
	public long removeWordTranslate(GeneralEntry entry) {
		if (entry == null)
			return 0;

		if (this.db == null)
			return -1;

		synchronized (TAG) {
			return this.db.delete(REMIND_TABLE, "name = ? and type = "
					+ entry.getType(), new String[] { String.valueOf(entry.getTitle()) });
		}
	}

	/**
	 * Saves a lesson keyed by lesson_id and type, replacing any earlier row; readers treat the
	 * flag columns as set only when they equal 1. Returns the insert result, or -1 without a
	 * database.
	 */
	public long addLessonBookmark(GeneralEntry entry) {
		if (this.db == null)
			return -1;

		ContentValues contentValues = new ContentValues();
		contentValues.put("lesson_id", entry.getId());
		contentValues.put("title", entry.getTitle());
		contentValues.put("description", entry.getDescription());
		contentValues.put("date_post", entry.getDatePosted());
		contentValues.put("image_url", entry.getImageUrl());
		contentValues.put("audio_url", entry.getUrlAudio());
		contentValues.put("transcript", entry.getTranscript());
		contentValues.put("suggest", entry.getSuggest());
		contentValues.put("video_id", entry.getVideoId());
		contentValues.put("is_favorite", entry.isFavorite());
		contentValues.put("is_downloaded", entry.isDownloaded());
		contentValues.put("type", entry.getType());

		synchronized (TAG) {
			this.db.delete(LESSON_TABLE,
					"lesson_id = " + entry.getId() + " and type = " + entry.getType(), null);
			return this.db.insert(LESSON_TABLE, null, contentValues);
		}
	}

	/**
	 * Keyed by video_id alone: the delete removes every lesson-table row with that video id
	 * whatever its type. The time is stored in the description column, where getFavoriteVideos
	 * reads it back, and lesson_id is left NULL.
	 */
	public void addFavoriteVideo(GeneralEntry entry) {
		if (this.db == null)
			return;

		ContentValues contentValues = new ContentValues();

		contentValues.put("title", entry.getTitle());
		contentValues.put("description", entry.getTime());
		contentValues.put("transcript", entry.getTranscript());
		contentValues.put("video_id", entry.getVideoId());
		contentValues.put("type", entry.getType());
		contentValues.put("vertical", entry.getVertical());

		synchronized (TAG) {
			this.db.delete(LESSON_TABLE, "video_id = ?",
					new String[] { String.valueOf(entry.getVideoId()) });
			this.db.insert(LESSON_TABLE, null, contentValues);
		}
	}

	/**
	 * Removes every lesson-table row with this video id, including rows that addLessonBookmark
	 * wrote with the same video_id.
	 */
	public void removeFavoriteVideo(GeneralEntry entry) {
		if (entry == null)
			return;

		if (this.db == null)
			return;

		synchronized (TAG) {
			this.db.delete(LESSON_TABLE, "video_id = ?",
					new String[] { String.valueOf(entry.getVideoId()) });
		}
	}

	/**
	 * Every entry is first marked not favorite, then each stored remind row is compared with every
	 * entry. Types 1 and 2 match on type and id, and other types match on type and title. For
	 * example, an entry of type 1 with id 42 matches a stored row with type 1 and word_id 42 and
	 * takes that row's favorite flag and star. Entries with no match stay not favorite.
	 */
	public void setExampleBookmark(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.isEmpty())
			return;

		ArrayList<GeneralEntry> arrContent = getAllExampleBookMark();
		for (GeneralEntry entry2 : entries) {
			// Clearing first makes an entry whose row was deleted show as not bookmarked instead
			// of keeping an old flag.
			entry2.setFavorite(false);
		}

		for (GeneralEntry content : arrContent) {
			for (GeneralEntry entry2 : entries) {

				if (entry2.getType() == 1
						|| entry2.getType() == 2) {
					if (entry2.getType() != content.getType() || entry2.getId() != content.getId())
						continue;
				} else {
					// equals is called on the entry's title, so entries of these types need a
					// non-null title.
					if (entry2.getType() != content.getType()
							|| !entry2.getTitle().equals(content.getTitle()))
						continue;
				}

				updateEntry(entry2, content);
			}
		}
	}

	/**
	 * Copies the stored favorite flag and star, and fills description and pronounce from the
	 * stored row only where the entry's own value is null or empty.
	 */
	private void updateEntry(GeneralEntry entry2, GeneralEntry content) {
		entry2.setFavorite(content.isFavorite());
		entry2.setStar(content.getStar());
		if (TextUtils.isEmpty(entry2.getDescription())) {
			entry2.setDescription(content.getDescription());
		}
		if (TextUtils.isEmpty(entry2.getPronounce())) {
			entry2.setPronounce(content.getPronounce());
		}
	}
	
	/**
	 * Only type 6 entries are matched, by title, against stored rows of any type. Unlike
	 * updateEntry, a non-empty stored pronounce overwrites the entry's own. The entry's
	 * description and the stored pronounce must be non-null, because isEmpty is called on them.
	 */
	public void setLessonTodayBookmark(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.isEmpty())
			return;

		ArrayList<GeneralEntry> arrContent = getAllExampleBookMark();
		for (GeneralEntry entry2 : entries) {
			entry2.setFavorite(false);
		}

		for (GeneralEntry content : arrContent) {
			for (GeneralEntry entry2 : entries) {

				if (entry2.getType() == 6
						&& entry2.getTitle().equals(content.getTitle())) {
					entry2.setFavorite(content.isFavorite());
					entry2.setStar(content.getStar());
					if (entry2.getDescription().isEmpty()) {
						entry2.setDescription(content.getDescription());
					}
					
					if (!content.getPronounce().isEmpty()) {
						entry2.setPronounce(content.getPronounce());
					}
					
				}

			}
		}
	}

	/**
	 * Matches every entry by title alone, whatever its type, and skips pairs where either title is
	 * null or empty; the copying then works as in setLessonTodayBookmark.
	 */
	public void setEntertainment(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.isEmpty())
			return;

		ArrayList<GeneralEntry> arrContent = getAllExampleBookMark();
		for (GeneralEntry entry2 : entries) {
			entry2.setFavorite(false);
		}

		for (GeneralEntry content : arrContent) {
			for (GeneralEntry entry2 : entries) {

				if (TextUtils.isEmpty(entry2.getTitle()) || TextUtils.isEmpty(content.getTitle()))
					continue;

				if (entry2.getTitle().equals(content.getTitle())) {
					entry2.setFavorite(content.isFavorite());
					entry2.setStar(content.getStar());
					if (entry2.getDescription().isEmpty()) {
						entry2.setDescription(content.getDescription());
					}
					
					if (!content.getPronounce().isEmpty()) {
						entry2.setPronounce(content.getPronounce());
					}
					
				}

			}
		}
	}

	/**
	 * Resets favorite and downloaded on every entry, then copies both from lesson-table rows with
	 * the same type and lesson id. Type 100 entries are skipped, so both of their flags stay
	 * false.
	 */
	public void setLessonBookMark(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.size() == 0)
			return;

		ArrayList<GeneralEntry> contents = getAllLessonBookMark();
		for (GeneralEntry entry2 : entries) {
			entry2.setFavorite(false);
			entry2.setDownloaded(false);
		}

		for (GeneralEntry content : contents) {
			for (GeneralEntry entry2 : entries) {
				if (entry2.getType() == 100
						|| entry2.getType() != content.getType()
						|| entry2.getId() != content.getId())
					continue;

				entry2.setFavorite(content.isFavorite());
				entry2.setDownloaded(content.isDownloaded());
			}

		}
	}

	/**
	 * An entry whose video id appears among the favorite video rows becomes favorite and takes
	 * that row's vertical value; type 100 entries stay not favorite. Each entry's video id must be
	 * non-null, since equals is called on it.
	 */
	public void setVideosBookMark(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.size() == 0)
			return;

		ArrayList<GeneralEntry> contents;
		for (GeneralEntry entry2 : entries) {
			entry2.setFavorite(false);
		}

		contents = getFavoriteVideos();
		for (GeneralEntry content : contents) {
			for (GeneralEntry entry2 : entries) {
				if (entry2.getType() == 100
						|| !entry2.getVideoId().equals(content.getVideoId()))
					continue;

				entry2.setFavorite(true);
				entry2.setVertical(content.getVertical());
			}
		}
	}

	/**
	 * Runs two passes. The first copies favorite and downloaded from lesson rows by type and id,
	 * as setLessonBookMark does but without skipping type 100. The second sets favorite on any
	 * entry whose video id is saved as a favorite video; it only turns the flag on, so an entry
	 * stays favorite if its video is saved even when its lesson row says otherwise.
	 */
	public void setLessonsSearchBookMark(ArrayList<GeneralEntry> entries) {
		if (entries == null || entries.size() == 0)
			return;

		ArrayList<GeneralEntry> contents = getAllLessonBookMark();
		for (GeneralEntry entry2 : entries) {
			entry2.setFavorite(false);
			entry2.setDownloaded(false);
		}

		for (GeneralEntry content : contents) {
			for (GeneralEntry entry2 : entries) {
				if (entry2.getType() != content.getType() || entry2.getId() != content.getId())
					continue;

				entry2.setFavorite(content.isFavorite());
				entry2.setDownloaded(content.isDownloaded());
			}

		}

		ArrayList<GeneralEntry> videos = getFavoriteVideos();
		for (GeneralEntry content : videos) {
			for (GeneralEntry entry2 : entries) {
				if (!entry2.getVideoId().equals(content.getVideoId()))
					continue;

				entry2.setFavorite(true);
			}
		}
	}

	/**
	 * Returns every lesson-table row, newest first by the autoincrement id, including rows that
	 * removeFavoriteLesson kept with is_favorite 0.
	 */
	public ArrayList<GeneralEntry> getAllLessonBookMark() {
		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();
		if (this.db == null)
			return arrContent;

		Cursor cursor = null;
		synchronized (TAG) {
			cursor = this.db.rawQuery("select * from " + LESSON_TABLE + " order by id DESC", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {

					GeneralEntry content = new GeneralEntry();
					content.setId(cursor.getInt(cursor.getColumnIndex("lesson_id")));
					content.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					content.setUrlAudio(cursor.getString(cursor.getColumnIndex("audio_url")));
					content.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					content.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
					content.setDatePosted(cursor.getString(cursor.getColumnIndex("date_post")));
					content.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
					content.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
					content.setType(cursor.getInt(cursor.getColumnIndex("type")));
					content.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));

					if (cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1) {
						content.setFavorite(true);
					} else {
						content.setFavorite(false);
					}

					if (cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1) {
						content.setDownloaded(true);
					} else {
						content.setDownloaded(false);
					}

					arrContent.add(content);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return arrContent;
	}

	/**
	 * Maps columns the same way as getAllLessonBookMark, but only for rows whose is_favorite is 1,
	 * so lessons cleared through removeFavoriteLesson are left out.
	 */
	public ArrayList<GeneralEntry> getFavoriteLessons() {
		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();

		if (this.db == null) {
			return arrContent;
		}

		Cursor cursor = null;
		synchronized (TAG) {

			cursor = this.db.rawQuery("select * from " + LESSON_TABLE
					+ " where is_favorite=1 order by id DESC", null);

			if (cursor != null && cursor.moveToFirst()) {
				do {

					GeneralEntry content = new GeneralEntry();
					content.setId(cursor.getInt(cursor.getColumnIndex("lesson_id")));
					content.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					content.setUrlAudio(cursor.getString(cursor.getColumnIndex("audio_url")));
					content.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					content.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
					content.setDatePosted(cursor.getString(cursor.getColumnIndex("date_post")));
					content.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
					content.setSuggest(cursor.getString(cursor.getColumnIndex("suggest")));
					content.setType(cursor.getInt(cursor.getColumnIndex("type")));
					content.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
					content.setFavorite(true);

					if (cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1) {
						content.setDownloaded(true);
					} else {
						content.setDownloaded(false);
					}

					arrContent.add(content);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return arrContent;
	}

	/**
	 * Reads rows of types 3, 8, 17, 18 and 19, grouped by video_id so that each video appears once
	 * even if several rows share it. The id here is the table's row id, not lesson_id, and the
	 * time comes from the description column that addFavoriteVideo fills.
	 */
	public ArrayList<GeneralEntry> getFavoriteVideos() {
		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();

		if (this.db == null)
			return arrContent;

		Cursor cursor = null;
		synchronized (TAG) {
			cursor = this.db.rawQuery("select * from " + LESSON_TABLE
					+ " where type = 3 or type = 17 or type = 8 or type = 19 or type = 18"
					+ " group by video_id order by id DESC", null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					GeneralEntry content = new GeneralEntry();

					content.setId(cursor.getInt(cursor.getColumnIndex("id")));
					content.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					content.setTime(cursor.getString(cursor.getColumnIndex("description")));
					content.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
					content.setType(cursor.getInt(cursor.getColumnIndex("type")));
					content.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
					// A failure reading vertical is swallowed, so the row is still added with
					// vertical unset.
					try {
						content.setVertical(cursor.getInt(cursor.getColumnIndex("vertical")));
					} catch (Exception e) {
					}

					content.setFavorite(true);

					arrContent.add(content);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed())
				cursor.close();
		}
		return arrContent;
	}

	/**
	 * Returns only remind rows with is_remind 1, ordered by lowest star first and then newest
	 * first within the same star. For example, rows with stars 0, 2, 0 in insertion order come out
	 * as the second star-0 row, then the first star-0 row, then the star-2 row.
	 */
	public ArrayList<GeneralEntry> getAllFavoriteExample() {
		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();
		if (this.db == null)
			return arrContent;

		Cursor cursor = null;
		synchronized (TAG) {
			cursor = this.db.rawQuery("select * from " + REMIND_TABLE
					+ " where is_remind=1 order by star ASC, id DESC", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {

					GeneralEntry content = new GeneralEntry();
					content.setId(cursor.getInt(cursor.getColumnIndex("word_id")));
					content.setTitle(cursor.getString(cursor.getColumnIndex("name")));
					content.setDescription(cursor.getString(cursor.getColumnIndex("trans")));
					content.setPronounce(cursor.getString(cursor.getColumnIndex("pinyin")));
					content.setUrlAudio(cursor.getString(cursor.getColumnIndex("mp3")));
					content.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
					content.setStar(cursor.getInt(cursor.getColumnIndex("star")));
					content.setType(cursor.getInt(cursor.getColumnIndex("type")));
					content.setFavorite(true);

					arrContent.add(content);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return arrContent;
	}

	/**
	 * Returns every remind row, oldest first and favorite or not, for the set methods to match
	 * against; here the mp3 column goes to setMp3 rather than setUrlAudio.
	 */
	public ArrayList<GeneralEntry> getAllExampleBookMark() {
		ArrayList<GeneralEntry> arrContent = new ArrayList<GeneralEntry>();
		if (this.db == null)
			return arrContent;

		Cursor cursor = null;
		synchronized (TAG) {
			cursor = this.db.rawQuery("select * from " + REMIND_TABLE + " order by id ASC", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					GeneralEntry content = new GeneralEntry();
					content.setId(cursor.getInt(cursor.getColumnIndex("word_id")));
					content.setTitle(cursor.getString(cursor.getColumnIndex("name")));
					content.setDescription(cursor.getString(cursor.getColumnIndex("trans")));
					content.setPronounce(cursor.getString(cursor.getColumnIndex("pinyin")));
					content.setMp3(cursor.getString(cursor.getColumnIndex("mp3")));
					content.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
					content.setStar(cursor.getInt(cursor.getColumnIndex("star")));
					content.setType(cursor.getInt(cursor.getColumnIndex("type")));

					if (cursor.getInt(cursor.getColumnIndex("is_remind")) == 1)
						content.setFavorite(true);
					else
						content.setFavorite(false);
					arrContent.add(content);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return arrContent;
	}

	/**
	 * Does not delete: it rewrites the lesson row with is_favorite 0, so the downloaded flag and
	 * the other data stay stored and the row still appears in getAllLessonBookMark. The caller's
	 * entry is changed as well.
	 */
	public long removeFavoriteLesson(GeneralEntry entry) {
		if (entry == null)
			return 0;

		entry.setFavorite(false);
		return addLessonBookmark(entry);
	}

	/**
	 * Types 5, 6, 15 and 20 delete the row by name and type. Any other type keeps its row and
	 * rewrites it by word_id and type with is_remind 0, so its star and text stay stored for
	 * setExampleBookmark to copy back.
	 */
	public long removeRemindEntry(GeneralEntry entry) {
		if (entry == null)
			return 0;

		entry.setFavorite(false);
		if (entry.getType() == 5
				|| entry.getType() == 6
				|| entry.getType() == 15
				|| entry.getType() == 20)
			return removeWordTranslate(entry);
		else
			return addExampleEntry(entry);
	}
}
