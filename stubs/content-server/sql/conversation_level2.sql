-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- conversation_level2_v1.db (type 12). Table data.
CREATE TABLE data(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, transcript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT);
INSERT INTO data VALUES
 (1201, 16, 'Booking a hotel room', '', '02:10', '', '', ''),
 (1202, 15, 'At the doctor', '', '02:25', '', '', ''),
 (1203, 14, 'Returning an item', '', '01:55', '', '', ''),
 (1204, 13, 'Renting an apartment', '', '02:40', '', '', ''),
 (1205, 12, 'A job interview', '', '03:05', 'v1205', '', '');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO data SELECT 1200 + i, 17 - i, 'Conversation ' || i, '', printf('02:%02d', i * 3), '', '', '' FROM n;
