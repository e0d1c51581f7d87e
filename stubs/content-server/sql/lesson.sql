-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- lesson_v6.db, saved as lesson.db (type 6, "lessons today"). Table lesson: _id, title, type
-- (image/text code 1..5), image_topic, video_id, ordered by no desc; table fix: _id, re_download
-- (1: above a fresh install's stored 0, so the first check clears the cache and lessontoday once). Slides of each lesson: lesson_detail.sql.
CREATE TABLE lesson(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, type INTEGER, image_topic TEXT, video_id TEXT);
INSERT INTO lesson VALUES
 (601, 16, 'Present simple', 2, '', 'v601'),
 (602, 15, 'Greetings in English', 1, 'greetings', ''),
 (603, 14, 'Numbers and prices', 3, '', ''),
 (604, 13, 'Daily routines', 4, '', ''),
 (605, 12, 'Asking questions', 5, '', '');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO lesson SELECT 600 + i, 17 - i, 'Lesson ' || i, i % 5 + 1, '', '' FROM n;
CREATE TABLE fix(_id INTEGER PRIMARY KEY, re_download INTEGER);
INSERT INTO fix VALUES (1, 1);
