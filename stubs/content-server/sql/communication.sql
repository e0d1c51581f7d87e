-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- communication_topic_v1.db (type 20). Table topic: _id, en (title), video_id, ordered by no desc.
-- Each topic's phrases come from phrase.sql as learningenglishcommunication/data/phrase/<_id>_.db.
CREATE TABLE topic(_id INTEGER PRIMARY KEY, no INTEGER, en TEXT, vi TEXT, video_id TEXT);
INSERT INTO topic VALUES
 (2001, 16, 'Greetings', 'Chào hỏi', ''),
 (2002, 15, 'At the airport', 'Ở sân bay', 'v2002'),
 (2003, 14, 'Shopping', 'Mua sắm', ''),
 (2004, 13, 'At the restaurant', 'Ở nhà hàng', ''),
 (2005, 12, 'Asking for directions', 'Hỏi đường', '');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO topic SELECT 2000 + i, 17 - i, 'Topic ' || i, 'Chủ đề ' || i, '' FROM n;
