-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- reading_v0.db (type 21). Table reading: _id, title, audio; the app always fetches the text as
-- englishreading/txt/<id>_en.txt (+ _sen / _svi suggestion) and audio as englishreading/mp3/r<id>.mp3.
CREATE TABLE reading(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, audio TEXT);
INSERT INTO reading VALUES
 (2101, 16, 'A day at the market', 'r2101.mp3'),
 (2102, 15, 'My hometown', 'r2102.mp3'),
 (2103, 14, 'The school library', 'r2103.mp3'),
 (2104, 13, 'Healthy habits', 'r2104.mp3'),
 (2105, 12, 'A trip to the mountains', 'r2105.mp3');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO reading SELECT 2100 + i, 17 - i, 'Reading ' || i, 'r' || (2100 + i) || '.mp3' FROM n;
