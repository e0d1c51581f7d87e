-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- shorts_v0.db (type 17). Same columns as recommend; vertical = 1 (half-height player).
CREATE TABLE shorts(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO shorts VALUES
 (1701, 16, 'One word a day: grateful', '', '00:45', 'v1701', '', '', 1),
 (1702, 15, 'Say it better: I am busy', 'Instead of "I am busy", try "I am tied up right now."', '00:38', 'v1702', '', '', 1),
 (1703, 14, 'Stop saying very good', '', '00:52', 'v1703', 'excellent, great, superb', 'xuất sắc, tuyệt vời', 1),
 (1704, 13, 'How to pronounce TH', '', '00:41', 'v1704', '', '', 1),
 (1705, 12, 'Three ways to say thank you', '', '00:50', 'v1705', '', '', 1);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO shorts SELECT 1700 + i, 17 - i, 'Quick tip ' || i, '', printf('00:%02d', 30 + i), 'v' || (1700 + i), '', '', 1 FROM n;
