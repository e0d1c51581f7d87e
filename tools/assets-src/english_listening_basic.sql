-- english_listening_basic.db (type 1, bundled in src/main/assets/data/english_listening.zip).
-- Texts are written plain here; tools/make-assets.py stores lesson.transcript and examples.example
-- in the UtilFunction.decryption format (Base64 of the UTF-8 bytes XORed with _id & 0xFF).
-- ListeningDB reads lesson(_id, title, transcript, video) by weight desc (level < 4 = encrypted)
-- and examples(_id, example, <language code column>) where lesson = ? by _id.
CREATE TABLE lesson(_id INTEGER PRIMARY KEY, title TEXT, transcript TEXT, video TEXT, weight INTEGER, level INTEGER);
INSERT INTO lesson VALUES
 (101, 'Greetings and introductions', 'A: Hello! My name is Mai.
B: Hi Mai, I am Tom.
A: Nice to meet you, Tom.
B: Nice to meet you too.', 'v101', 16, 1),
 (102, 'The verb to be', 'I am a student. You are my friend. She is a teacher. We are happy.', '', 15, 1),
 (103, 'Numbers 1 to 20', 'One, two, three, four, five. I have two brothers and one sister.', '', 14, 1),
 (104, 'Days of the week', 'Monday, Tuesday, Wednesday. I go to school from Monday to Friday.', '', 13, 2),
 (105, 'Colours around us', 'The sky is blue. The grass is green. My bag is red.', '', 12, 2);
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO lesson SELECT 100 + i, 'Basic lesson ' || i,
  'This is basic lesson ' || i || '. Listen carefully and repeat each sentence.', '', 17 - i, i / 6 + 1 FROM n;
CREATE TABLE examples(_id INTEGER PRIMARY KEY, lesson INTEGER, example TEXT, vi TEXT, en TEXT);
INSERT INTO examples VALUES
 (1011, 101, 'Hello, my name is Mai.', 'Xin chào, tên tôi là Mai.', 'Saying your name.'),
 (1012, 101, 'Nice to meet you.', 'Rất vui được gặp bạn.', 'Said when you meet someone.'),
 (1013, 101, 'Where are you from?', 'Bạn đến từ đâu?', 'Asking about home country.'),
 (1021, 102, 'I am a student.', 'Tôi là học sinh.', 'am goes with I.'),
 (1022, 102, 'They are at home.', 'Họ đang ở nhà.', 'are goes with they.'),
 (1031, 103, 'I have two cats.', 'Tôi có hai con mèo.', 'two = 2'),
 (1041, 104, 'See you on Monday.', 'Hẹn gặp bạn vào thứ Hai.', 'Days start with a capital letter.'),
 (1051, 105, 'My bag is red.', 'Cặp của tôi màu đỏ.', 'Colour after the verb to be.');
WITH RECURSIVE n(i) AS (SELECT 6 UNION ALL SELECT i + 1 FROM n WHERE i < 16)
INSERT INTO examples SELECT (100 + i) * 10 + 1, 100 + i, 'Listen and repeat.', 'Nghe và nhắc lại.', 'Classroom phrase.' FROM n;
