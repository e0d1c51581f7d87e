-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- story_level3_v0.db (type 8). Table story.
CREATE TABLE story(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO story VALUES
 (801, 16, 'The clockmaker''s secret', '', '08:10', 'v801', '', '', 0),
 (802, 15, 'Voices in the valley', '', '07:45', 'v802', '', '', 0),
 (803, 14, 'The last summer', '', '09:02', 'v803', '', '', 0),
 (804, 13, 'A city of glass', '', '08:30', 'v804', '', '', 0),
 (805, 12, 'The island of echoes', '', '07:55', 'v805', '', '', 0);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO story SELECT 800 + i, 17 - i, 'Long story ' || i, '', printf('08:%02d', i * 3), 'v' || (800 + i), '', '', 0 FROM n;
