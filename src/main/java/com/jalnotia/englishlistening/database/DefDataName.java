/*
 * Names the two bookmark tables and holds the SQL that BookMarkDB runs to create and drop them.
 */
package com.jalnotia.englishlistening.database;

public interface DefDataName {
	public static final String REMIND_TABLE = "remind_tbl_v2";
	public static final String LESSON_TABLE = "lesson_tbl_v1";

	/**
	 * Columns have no defaults, so a row written with fewer values, as addWordTranslate writes it,
	 * leaves the rest NULL.
	 */
	public static final String STR_CREATE_REMIND_TABLE = "CREATE TABLE IF NOT EXISTS remind_tbl_v2(id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, word_id INTEGER, "
			+ "name TEXT, trans TEXT, pinyin TEXT, type_word TEXT, lang_code TEXT, "
			+ "star INTEGER, is_remind INTEGER, is_record INTEGER, is_passed INTEGER, "
			+ "type INTEGER, imageUrl TEXT, mp3 TEXT );";

	/**
	 * The AUTOINCREMENT id orders the reads, newest first.
	 */
	public static final String STR_CREATE_LESSON_TABLE = "CREATE TABLE IF NOT EXISTS lesson_tbl_v1(id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, "
			+ "lesson_id INTEGER, title TEXT, description TEXT, transcript TEXT, suggest TEXT, date_post TEXT, "
			+ "image_url TEXT, audio_url TEXT, lang_code TEXT, date INTEGER, video_id TEXT, is_favorite INTEGER, "
			+ "is_downloaded INTEGER, star INTEGER, percent INTEGER, num_correct INTEGER, pos_passed INTEGER, "
			+ "is_passed INTEGER, vertical INTEGER, type INTEGER);";

	/**
	 * IF EXISTS lets onUpgrade run even when a table was never created.
	 */
	public static final String STR_DROP_REMIND_TABLE = "DROP TABLE IF EXISTS "
			+ REMIND_TABLE;

	public static final String STR_DROP_CATEGORY_TABLE = "DROP TABLE IF EXISTS "
			+ LESSON_TABLE;

}
