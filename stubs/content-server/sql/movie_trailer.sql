-- Sample data for the content-server stand-in (stubs/content-server/server.py).
-- movie_trailer_v1.db (type 14, never locked). ListeningDB skips descript and time for this type.
CREATE TABLE movie_trailer(_id INTEGER PRIMARY KEY, no INTEGER, title TEXT, descript TEXT, time TEXT,
  video_id TEXT, suggest TEXT, suggest_vi TEXT, vertical INTEGER);
INSERT INTO movie_trailer VALUES
 (1401, 5, 'Trailer: The Long Road', '', '', 'v1401', '', '', 0),
 (1402, 4, 'Trailer: Ocean Deep', '', '', 'v1402', '', '', 0),
 (1403, 3, 'Trailer: City Lights', '', '', 'v1403', '', '', 0),
 (1404, 2, 'Trailer: Winter Star', '', '', 'v1404', '', '', 0),
 (1405, 1, 'Trailer: The Garden', '', '', 'v1405', '', '', 0);
