-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- conversation_level1_v1.db (type 11). Table data: _id, title, transcript, time, video_id,
-- suggest / suggest_vi, ordered by no desc. An empty transcript makes the app fetch
-- englishlistening/txt/conversation/<id>.txt.
CREATE TABLE data(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, transcript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT);
INSERT INTO data VALUES
 (1101, 16, 'Hello, how are you?', '', '01:20', 'v1101', '', ''),
 (1102, 15, 'Introducing yourself', 'A: Hi, I am Linh. What is your name?
B: I am David. Nice to meet you.
A: Nice to meet you too.', '01:05', '', 'Nice to meet you.', 'Rất vui được gặp bạn.'),
 (1103, 14, 'At the coffee shop', '', '01:32', '', '', ''),
 (1104, 13, 'Asking the time', '', '00:58', '', '', ''),
 (1105, 12, 'Buying a ticket', '', '01:15', 'v1105', '', '');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO data SELECT 1100 + i, 17 - i, 'Short talk ' || i, '', printf('01:%02d', i * 3), '', '', '' FROM n;
