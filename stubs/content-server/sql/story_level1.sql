-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- story_level1_v1.db (type 18). Table story, same columns as recommend.
CREATE TABLE story(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO story VALUES
 (1801, 16, 'The lost key', '', '03:20', 'v1801', '', '', 0),
 (1802, 15, 'A new friend', 'Tom meets a new friend at school. Her name is Anna.', '02:50', 'v1802', '', '', 0),
 (1803, 14, 'The red bicycle', '', '03:02', 'v1803', '', '', 0),
 (1804, 13, 'Lunch in the park', '', '02:41', 'v1804', '', '', 0),
 (1805, 12, 'A rainy day', '', '03:15', 'v1805', '', '', 0);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO story SELECT 1800 + i, 17 - i, 'Easy story ' || i, '', printf('03:%02d', i * 3), 'v' || (1800 + i), '', '', 0 FROM n;
