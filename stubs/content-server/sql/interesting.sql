-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- interesting_v2.db (type 7). Read by getVideoLessons like recommend; images i<id>.png, audio and
-- txt by id under englishlistening/interesting/.
CREATE TABLE interesting(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO interesting VALUES
 (701, 16, 'Why do cats purr?', '', '02:10', 'v701', '', '', 0),
 (702, 15, 'The history of the sandwich', 'The sandwich is named after the Earl of Sandwich, who liked to eat without leaving the card table.', '02:45', '', '', '', 0),
 (703, 14, 'How bees make honey', '', '03:05', 'v703', 'nectar, hive, wax', 'mật hoa, tổ ong, sáp', 0),
 (704, 13, 'Why is the sky blue?', '', '01:58', '', '', '', 0),
 (705, 12, 'The longest river in the world', '', '02:30', 'v705', '', '', 0);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO interesting SELECT 700 + i, 17 - i, 'Fun fact ' || i, '', printf('02:%02d', i * 3), '', '', '', 0 FROM n;
