-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- entertainment_v1.db, saved as entertainment.db (type 15; 6 free rows). Table lesson: _id, title,
-- type (1 = text and sound shown), vi (description), image_topic, video_id.
CREATE TABLE lesson(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, type INTEGER, vi TEXT, image_topic TEXT, video_id TEXT);
INSERT INTO lesson VALUES
 (1501, 8, 'Break a leg', 1, 'Chúc may mắn', '', ''),
 (1502, 7, 'Piece of cake', 1, 'Dễ như ăn bánh', '', ''),
 (1503, 6, 'Under the weather', 1, 'Không được khỏe', '', ''),
 (1504, 5, 'Funny signs', 2, 'Biển báo vui', 'signs', ''),
 (1505, 4, 'Hit the books', 1, 'Học bài chăm chỉ', '', ''),
 (1506, 3, 'Once in a blue moon', 1, 'Hiếm khi', '', ''),
 (1507, 2, 'Spill the beans', 1, 'Tiết lộ bí mật', '', ''),
 (1508, 1, 'Cost an arm and a leg', 1, 'Rất đắt', '', '');
CREATE TABLE fix(_id INTEGER PRIMARY KEY, re_download INTEGER);
INSERT INTO fix VALUES (1, 1);
