-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- recommend_v2.db (type 3, "latest update" videos). ListeningDB reads _id, title, descript, time,
-- video_id, suggest / suggest_vi, vertical, ordered by no desc. 16 rows: two past the 14 free rows.
CREATE TABLE recommend(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO recommend VALUES
 (301, 16, 'How to order coffee in English', '', '03:12', 'v301', 'Can I get a latte, please?', 'Cho tôi một ly latte.', 0),
 (302, 15, 'Small talk at work', 'A: How was your weekend?
B: Great, thanks. I went hiking with my family.', '04:05', 'v302', '', '', 0),
 (303, 14, 'Phrasal verbs with GET', '', '05:40', 'v303', 'get up, get on, get over', 'get up: thức dậy', 0),
 (304, 13, 'Talking about the weather', '', '02:58', 'v304', '', '', 0),
 (305, 12, 'Making an appointment', '', '03:33', 'v305', '', '', 0);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO recommend SELECT 300 + i, 17 - i, 'Everyday English ' || i, '', printf('0%d:%02d', i % 5 + 1, i * 7 % 60),
  'v' || (300 + i), '', '', 0 FROM n;
