-- Other-apps list (src/main/assets/jalnotia_app_v11.db, R.string.sdcard_jalnotia_db_new).
-- JalnotiaAppDB reads app(id, name_vi, des_vi, name_<lang> / name_en, des_<lang> / des_en, icon,
-- package) ordered by weight asc; outside a Vietnamese UI only rows with is_global = '1'.
CREATE TABLE app(id INTEGER PRIMARY KEY, name_vi TEXT, des_vi TEXT, name_en TEXT, des_en TEXT,
  icon TEXT, package TEXT, is_global TEXT, weight INTEGER);
INSERT INTO app VALUES
 (1, 'Học tiếng Anh', 'Bài học tiếng Anh mỗi ngày', 'Learn English', 'Daily English lessons', 'learnenglish', 'com.jalnotia.learnenglish', '1', 1),
 (2, 'Từ vựng 3000', '3000 từ tiếng Anh thông dụng', 'Vocabulary 3000', 'The 3000 most common English words', 'englishvocab3000', 'com.jalnotia.englishvocab3000', '1', 2),
 (3, 'Phát âm tiếng Anh', 'Luyện phát âm chuẩn', 'English Pronunciation', 'Practise English sounds', 'englishpronunciation', 'com.jalnotia.englishpronunciation', '1', 3),
 (4, 'Từ điển Anh Việt', 'Tra từ nhanh', 'English Dictionary', 'Quick word look-up', 'englishdictionary', 'com.jalnotia.englishdictionary', '1', 4),
 (5, 'Tiếng Anh giao tiếp', 'Học giao tiếp cho người Việt', 'Learning English', 'Conversation lessons', 'learningenglish', 'com.mivavo.learningenglish', '0', 5),
 (6, 'Nghe tiếng Anh', 'Ứng dụng này', 'English Listening', 'This app', 'englishlistening', 'com.jalnotia.englishlistening', '1', 6);
