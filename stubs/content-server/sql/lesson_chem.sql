-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- lesson_chem_v0.db, saved as lesson_chem.db (type 16). Table lesson; the app reads only _id and
-- loads chemstories/{image,txt,mp3}/<id>. Table fix: the quick-fix level of the section.
CREATE TABLE lesson(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT);
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO lesson SELECT 1600 + i, 17 - i, 'Story ' || i FROM n;
CREATE TABLE fix(_id INTEGER PRIMARY KEY, re_download INTEGER);
INSERT INTO fix VALUES (1, 1);
