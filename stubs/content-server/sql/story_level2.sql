-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- story_level2_v0.db (type 19). Table story.
CREATE TABLE story(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO story VALUES
 (1901, 16, 'The lighthouse keeper', '', '05:10', 'v1901', '', '', 0),
 (1902, 15, 'A letter from grandma', '', '04:35', 'v1902', '', '', 0),
 (1903, 14, 'The night train', '', '05:02', 'v1903', '', '', 0),
 (1904, 13, 'The missing painting', '', '04:48', 'v1904', '', '', 0),
 (1905, 12, 'Camping by the lake', '', '05:20', 'v1905', '', '', 0);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO story SELECT 1900 + i, 17 - i, 'Story ' || i, '', printf('04:%02d', i * 3), 'v' || (1900 + i), '', '', 0 FROM n;
