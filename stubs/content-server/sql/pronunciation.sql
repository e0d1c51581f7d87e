-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- pronunciation_v0.db (type 22). Table pronunciation: _id, title; text, audio and image by id.
CREATE TABLE pronunciation(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT);
INSERT INTO pronunciation VALUES
 (2201, 16, 'The TH sound'),
 (2202, 15, 'Short i and long e'),
 (2203, 14, 'The R and L sounds'),
 (2204, 13, 'Word stress'),
 (2205, 12, 'Linking sounds');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO pronunciation SELECT 2200 + i, 17 - i, 'Sound practice ' || i FROM n;
