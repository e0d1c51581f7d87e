-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- advanced1_v0.db (type 2, always free). Table lesson: _id, title, transcript (plain), video,
-- ordered by weight desc; table examples: _id, lesson, example, mean.
CREATE TABLE lesson(_id INTEGER PRIMARY KEY, title TEXT, transcript TEXT, video TEXT, weight INTEGER);
INSERT INTO lesson VALUES
 (201, 'Climate and the future', 'Scientists agree that the climate is changing. Cities are planting trees and building cleaner transport.', 'v201', 6),
 (202, 'The sharing economy', 'People now rent cars, rooms and tools from each other through apps.', '', 5),
 (203, 'Learning a language as an adult', 'Adults learn new languages best with short daily practice and real conversations.', '', 4),
 (204, 'Remote work', 'Many companies let staff work from home. It saves time but needs good habits.', '', 3),
 (205, 'The science of sleep', 'Sleep helps the brain store what we learned during the day.', '', 2),
 (206, 'Space tourism', 'Soon tourists may travel to space for a few minutes of weightlessness.', '', 1);
CREATE TABLE examples(_id INTEGER PRIMARY KEY, lesson INTEGER, example TEXT, mean TEXT);
INSERT INTO examples VALUES
 (2011, 201, 'climate', 'khí hậu'), (2012, 201, 'transport', 'giao thông'),
 (2021, 202, 'rent', 'thuê'), (2022, 202, 'share', 'chia sẻ'),
 (2031, 203, 'practice', 'luyện tập'), (2041, 204, 'remote', 'từ xa'),
 (2051, 205, 'sleep', 'giấc ngủ'), (2061, 206, 'space', 'không gian');
