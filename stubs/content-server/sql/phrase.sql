-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- Phrases of the communication topics. The server writes one
-- learningenglishcommunication/data/phrase/<topic>_.db per topic row, with table
-- phrase(_id, en, vi) holding the pool rows of that topic, or those of topic 0 when it has none.
CREATE TABLE phrase_pool(topic INTEGER, _id INTEGER, en TEXT, vi TEXT);
INSERT INTO phrase_pool VALUES
 (0, 1, 'Could you say that again?', 'Bạn có thể nói lại không?'),
 (0, 2, 'I understand', 'Tôi hiểu rồi'),
 (0, 3, 'Thank you very much', 'Cảm ơn bạn rất nhiều'),
 (0, 4, 'No problem', 'Không vấn đề gì'),
 (2001, 1, 'Hello', 'Xin chào'),
 (2001, 2, 'Good morning', 'Chào buổi sáng'),
 (2001, 3, 'How are you?', 'Bạn khỏe không?'),
 (2001, 4, 'See you later', 'Hẹn gặp lại'),
 (2002, 1, 'Where is the check-in counter?', 'Quầy làm thủ tục ở đâu?'),
 (2002, 2, 'I have one bag', 'Tôi có một túi hành lý'),
 (2002, 3, 'Window seat, please', 'Làm ơn cho ghế cạnh cửa sổ'),
 (2003, 1, 'How much is this?', 'Cái này bao nhiêu tiền?'),
 (2003, 2, 'Can I try it on?', 'Tôi thử được không?'),
 (2003, 3, 'I will take it', 'Tôi sẽ lấy nó'),
 (2004, 1, 'A table for two, please', 'Cho một bàn hai người'),
 (2004, 2, 'Can I see the menu?', 'Cho tôi xem thực đơn'),
 (2004, 3, 'The bill, please', 'Làm ơn tính tiền'),
 (2005, 1, 'Excuse me', 'Xin lỗi'),
 (2005, 2, 'Where is the station?', 'Nhà ga ở đâu?'),
 (2005, 3, 'Turn left', 'Rẽ trái'),
 (2005, 4, 'Go straight', 'Đi thẳng');
