-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- Slides of the "lessons today" lessons. The server writes one lessonstoday/data/lesson_<id>.db per
-- lesson.db row, with table content(_id, en, vi) holding the pool rows of that lesson, or the rows
-- of lesson 0 when the lesson has none here.
CREATE TABLE content_pool(lesson INTEGER, _id INTEGER, en TEXT, vi TEXT);
INSERT INTO content_pool VALUES
 (0, 1, 'Listen and repeat', 'Nghe và nhắc lại'),
 (0, 2, 'Good job', 'Làm tốt lắm'),
 (0, 3, 'Try again', 'Thử lại nào'),
 (0, 4, 'See you tomorrow', 'Hẹn gặp lại ngày mai'),
 (601, 1, 'I work every day', 'Tôi làm việc mỗi ngày'),
 (601, 2, 'She drinks coffee', 'Cô ấy uống cà phê'),
 (601, 3, 'They go to school', 'Họ đi học'),
 (602, 1, 'Hello', 'Xin chào'),
 (602, 2, 'Good morning', 'Chào buổi sáng'),
 (602, 3, 'How are you?', 'Bạn khỏe không?'),
 (602, 4, 'Nice to meet you', 'Rất vui được gặp bạn'),
 (602, 5, 'Goodbye', 'Tạm biệt');
