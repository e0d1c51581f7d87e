-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- conversation_level3.db (type 13). Table data.
CREATE TABLE data(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, transcript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT);
INSERT INTO data VALUES
 (1301, 16, 'Negotiating a salary', '', '03:40', '', '', ''),
 (1302, 15, 'Discussing the news', '', '03:15', '', '', ''),
 (1303, 14, 'Giving a presentation', '', '04:05', '', '', ''),
 (1304, 13, 'Complaining politely', '', '03:22', '', '', ''),
 (1305, 12, 'Planning a business trip', '', '03:50', '', '', '');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO data SELECT 1300 + i, 17 - i, 'Discussion ' || i, '', printf('03:%02d', i * 3), '', '', '' FROM n;
