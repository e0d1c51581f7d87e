#!/usr/bin/env python3
"""Stand-in for every remote host the app talks to (local runs and tests only).

    python3 stubs/content-server/server.py [--port N] [--overlay DIR] [--exit-on-stdin-eof]

Listens on 127.0.0.1 (port 0 = a free port) and prints one line "PORT <n>" once it is ready.
It answers both proxy requests "GET http://host[:port]/path?q" and plain requests
"GET /host/path?q" by serving <content-root>/<host>/<path> (the port is dropped, the query is only
used by the look-ups). The content root is a temporary folder built at start from sql/*.sql, the
bundled assets and generated placeholder files (silent mp3, solid-colour png, text); it is removed
on SIGTERM / SIGINT. With --overlay, a file DIR/<host>/<path> (read at each request) is served in
place of the content root's one, so a test can place or override a served file.

Look-ups, computed from the small word list below:
  api.dictionaryapi.dev/api/v2/entries/<lang>/<word>   dictionaryapi.dev-style JSON array, 404 if unknown
  <any host>/translate_a/single?sl=..&tl=..&q=..        [[["<translated>","<source>",null,null,1],...],null,"<sl>"]
  inputtools.google.com/request?itc=<lang>-t-i0-handwrit (POST)  ["SUCCESS",[["<id>",[3 words],[],{}]]]
  any .../dictionary/en/(us|uk)/<name>.mp3             the silent mp3 if <name> ('_' for spaces) is a listed
                                                       word or phrase, else 404
"""
import argparse
import json
import os
import re
import shutil
import signal
import sqlite3
import struct
import sys
import tempfile
import threading
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SQL = os.path.join(HERE, "sql")
ASSETS = os.path.join(HERE, "..", "..", "src", "main", "assets")
CONTENT = "203.0.113.10"
REMOTE = "downloads.example"

# Remote database file name -> sql/<name>.sql
REMOTE_DBS = {
    "recommend_v2.db": "recommend", "shorts_v0.db": "shorts", "interesting_v2.db": "interesting",
    "story_level1_v1.db": "story_level1", "story_level2_v0.db": "story_level2",
    "story_level3_v0.db": "story_level3", "movie_trailer_v1.db": "movie_trailer",
    "conversation_level1_v1.db": "conversation_level1", "conversation_level2_v1.db": "conversation_level2",
    "conversation_level3.db": "conversation_level3", "communication_topic_v1.db": "communication",
    "reading_v0.db": "reading", "pronunciation_v0.db": "pronunciation", "lesson_v6.db": "lesson",
    "lesson_chem_v0.db": "lesson_chem", "entertainment_v1.db": "entertainment", "advanced1_v0.db": "advanced",
}
DROPBOX_IDS = ["FILE_ID", "FILE_ID_PLACEHOLDER", "EXAMPLE_FILE_ID", "LESSON_FILE_ID", "CHEM_FILE_ID",
               "ENTERTAINMENT_FILE_ID"]
# Folder names the app's code spells in more than one way -> the folder holding the files.
ALIASES = {
    CONTENT + "/englishlisteningakklsfjtufaaldktuf": CONTENT + "/englishlistening",
    CONTENT + "/generalgkfgkhjfkfkjgkfjgkgjkeiei": CONTENT + "/general",
    CONTENT + "/dataqhouani": CONTENT + "/data",
    CONTENT + "/learningenglishcommunicationanufgr": CONTENT + "/learningenglishcommunication",
    CONTENT + "/englishspeakingfhirhtuo": CONTENT + "/englishspeaking",
    CONTENT + "/app/lessonstoday": CONTENT + "/englishlistening/lessonstoday",
    CONTENT + "/app/entertainment": CONTENT + "/englishlistening/entertainment",
    "data.example": REMOTE,
    "www.dropbox.com/s/FILE_ID": REMOTE,
}
ALIASES.update({"www.dropbox.com/scl/fi/" + i: REMOTE for i in DROPBOX_IDS})

# word | US IPA | Vietnamese
WORDS = [line.split("|") for line in """\
hello|/həˈloʊ/|xin chào
good|/ɡʊd/|tốt
morning|/ˈmɔːrnɪŋ/|buổi sáng
night|/naɪt/|đêm
thank|/θæŋk/|cảm ơn
you|/juː/|bạn
yes|/jɛs/|vâng
no|/noʊ/|không
please|/pliːz/|làm ơn
water|/ˈwɔːtər/|nước
coffee|/ˈkɔːfi/|cà phê
book|/bʊk/|sách
friend|/frɛnd/|bạn bè
family|/ˈfæməli/|gia đình
house|/haʊs/|ngôi nhà
school|/skuːl/|trường học
teacher|/ˈtiːtʃər/|giáo viên
student|/ˈstuːdənt/|học sinh
cat|/kæt/|con mèo
dog|/dɔːɡ/|con chó
city|/ˈsɪti/|thành phố
happy|/ˈhæpi/|vui vẻ
eat|/iːt/|ăn
drink|/drɪŋk/|uống
go|/ɡoʊ/|đi
work|/wɜːrk/|làm việc
time|/taɪm/|thời gian
day|/deɪ/|ngày
money|/ˈmʌni/|tiền
market|/ˈmɑːrkɪt/|chợ
train|/treɪn/|tàu hỏa
ticket|/ˈtɪkɪt/|vé
hotel|/hoʊˈtɛl/|khách sạn
doctor|/ˈdɑːktər/|bác sĩ
weather|/ˈwɛðər/|thời tiết
rain|/reɪn/|mưa
big|/bɪɡ/|lớn
small|/smɔːl/|nhỏ
new|/nuː/|mới
learn|/lɜːrn/|học
english|/ˈɪŋɡlɪʃ/|tiếng Anh
speak|/spiːk/|nói
listen|/ˈlɪsən/|nghe
read|/riːd/|đọc
write|/raɪt/|viết
grateful|/ˈɡreɪtfəl/|biết ơn
key|/kiː/|chìa khóa
with|/wɪð/|với
my|/maɪ/|của tôi
i|/aɪ/|tôi
is|/ɪz/|là
are|/ɑːr/|là""".splitlines()]
PHRASES = {"good morning": "chào buổi sáng", "good night": "chúc ngủ ngon", "thank you": "cảm ơn bạn",
           "how are you": "bạn có khỏe không", "see you later": "hẹn gặp lại", "break a leg": "chúc may mắn",
           "piece of cake": "dễ như ăn bánh"}
EN_VI = dict(PHRASES, **{w: vi for w, _, vi in WORDS})
VI_EN = {vi: en for en, vi in EN_VI.items()}
IPA = {w: ipa for w, ipa, _ in WORDS}

SENTENCES = [
    "Every morning I drink a cup of coffee.", "My friend is a teacher at a big school.",
    "We go to the market on Sunday.", "The weather is good today.", "Please listen and repeat.",
    "I learn English with my family.", "The train ticket is not expensive.", "It is time to go home.",
    "The cat is happy in the small house.", "Read the book and write new words.",
]
PALETTE = [(0x1E, 0x88, 0xE5), (0x43, 0xA0, 0x47), (0xFB, 0x8C, 0x00), (0x8E, 0x24, 0xAA),
           (0xE5, 0x39, 0x35), (0x00, 0x89, 0x7B), (0x6D, 0x4C, 0x41), (0x39, 0x49, 0xAB)]


def silent_mp3(frames=40):
    # MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono, no CRC: 104-byte frames, all-zero side info and
    # main data decode as silence (1152 samples, about 26 ms, per frame).
    return (b"\xff\xfb\x10\xc0" + bytes(100)) * frames


def png(key, width=160, height=90):
    rgb = bytes(PALETTE[zlib.crc32(key.encode()) % len(PALETTE)])
    raw = (b"\x00" + rgb * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


MP3 = silent_mp3()


def text(title, lines=4):
    first = zlib.crc32(title.encode())
    return title + "\n\n" + "\n".join(SENTENCES[(first + k) % len(SENTENCES)] for k in range(lines)) + "\n"


class Builder:
    def __init__(self, root):
        self.root = root

    def put(self, rel, data):
        path = os.path.join(self.root, *rel.split("/"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data.encode("utf-8") if isinstance(data, str) else data)
        return path

    def image(self, rel):
        self.put(rel, png(rel))

    def db(self, rel, script, rows=()):
        path = self.put(rel, b"")
        os.remove(path)
        db = sqlite3.connect(path)
        db.executescript(script)
        for sql, args in rows:
            db.execute(sql, args)
        db.commit()
        db.close()
        return path

    @staticmethod
    def rows(path, sql):
        db = sqlite3.connect(path)
        try:
            return db.execute(sql).fetchall()
        finally:
            db.close()

    def video(self, vid, title):
        g = CONTENT + "/general/"
        self.image(g + "youtubethumbnail/%s.png" % vid)
        self.put(g + "transcripttxt/%s.txt" % vid, text(title, 6))
        self.put(g + "youtube/mp3urltxt/%s_url.txt" % vid, "http://%s/general/youtube/mp3/%s.mp3\n" % (CONTENT, vid))
        self.put(g + "youtube/mp3/%s.mp3" % vid, MP3)
        self.put(CONTENT + "/data/app/englishreading/mp3/%s.mp3" % vid, MP3)

    def build(self):
        dbs = {}
        for name, sql in REMOTE_DBS.items():
            with open(os.path.join(SQL, sql + ".sql"), encoding="utf-8") as f:
                dbs[sql] = self.db(REMOTE + "/" + name, f.read())
        self.put(REMOTE + "/version_code.txt", "158\n")
        for rel, dest in (("data/english_listening.zip", "english_listening.zip"),
                          ("jalnotia_app_v11.db", "jalnotia_app_v11.db")):
            with open(os.path.join(ASSETS, *rel.split("/")), "rb") as f:
                self.put(REMOTE + "/" + dest, f.read())

        el = CONTENT + "/englishlistening/"
        for sql, table in (("recommend", "recommend"), ("shorts", "shorts"), ("interesting", "interesting"),
                           ("story_level1", "story"), ("story_level2", "story"), ("story_level3", "story"),
                           ("movie_trailer", "movie_trailer")):
            for _id, title, vid in self.rows(dbs[sql], "SELECT _id, title, video_id FROM " + table):
                if vid:
                    self.video(vid, title)
                if sql == "interesting":
                    self.image(el + "interesting/image/i%d.png" % _id)
                    self.put(el + "interesting/txt/%d.txt" % _id, text(title))
                    self.put(el + "interesting/audio/%d.mp3" % _id, MP3)
        for level in (1, 2, 3):
            for _id, title, vid in self.rows(dbs["conversation_level%d" % level], "SELECT _id, title, video_id FROM data"):
                self.image(el + "image/conversation/%d.png" % _id)
                lines = text(title).splitlines()
                self.put(el + "txt/conversation/%d.txt" % _id, "\n".join(
                    lines[:2] + ["AB"[k % 2] + ": " + line for k, line in enumerate(lines[2:])]) + "\n")
                self.put(el + "audio/conversation/%d.mp3" % _id, MP3)
                if vid:
                    self.video(vid, title)

        with open(os.path.join(SQL, "phrase.sql"), encoding="utf-8") as f:
            pool = sqlite3.connect(":memory:")
            pool.executescript(f.read())
        for _id, title, vid in self.rows(dbs["communication"], "SELECT _id, en, video_id FROM topic"):
            self.image(CONTENT + "/learningenglishcommunication/image/topic/%d.png" % _id)
            topic = _id if pool.execute("SELECT 1 FROM phrase_pool WHERE topic = ?", (_id,)).fetchone() else 0
            self.db(CONTENT + "/learningenglishcommunication/data/phrase/%d_.db" % _id,
                    "CREATE TABLE phrase(_id INTEGER PRIMARY KEY, en TEXT, vi TEXT);",
                    [("INSERT INTO phrase VALUES (?, ?, ?)", r) for r in
                     pool.execute("SELECT _id, en, vi FROM phrase_pool WHERE topic = ? ORDER BY _id", (topic,))])
            if vid:
                self.video(vid, title)

        for _id, title in self.rows(dbs["reading"], "SELECT _id, title FROM reading"):
            self.image(CONTENT + "/general/youtubethumbnail/q%d.png" % _id)
            d = CONTENT + "/data/app/englishreading/"
            self.put(d + "mp3/r%d.mp3" % _id, MP3)
            self.put(d + "txt/%d_en.txt" % _id, text(title, 6))
            self.put(d + "txt/%d_sen.txt" % _id, "Key sentence: " + SENTENCES[zlib.crc32(title.encode()) % len(SENTENCES)] + "\n")
            self.put(d + "txt/%d_svi.txt" % _id, "Gợi ý: hãy đọc chậm và chú ý các từ mới.\n")
        for _id, title in self.rows(dbs["pronunciation"], "SELECT _id, title FROM pronunciation"):
            self.image(el + "pronunciation/image/%d.png" % _id)
            self.put(el + "pronunciation/txt/%d.txt" % _id, text(title))
            self.put(el + "pronunciation/mp3/%d.mp3" % _id, MP3)

        with open(os.path.join(SQL, "lesson_detail.sql"), encoding="utf-8") as f:
            pool = sqlite3.connect(":memory:")
            pool.executescript(f.read())
        lt = el + "lessonstoday/"
        for _id, topic, vid, title in self.rows(dbs["lesson"], "SELECT _id, image_topic, video_id, title FROM lesson"):
            self.image(lt + "image/%d_1.png" % _id)
            if topic:
                self.image(lt + "image/%s_0.png" % topic)
            lesson = _id if pool.execute("SELECT 1 FROM content_pool WHERE lesson = ?", (_id,)).fetchone() else 0
            slides = pool.execute("SELECT _id, en, vi FROM content_pool WHERE lesson = ? ORDER BY _id", (lesson,)).fetchall()
            self.db(lt + "data/lesson_%d.db" % _id, "CREATE TABLE content(_id INTEGER PRIMARY KEY, en TEXT, vi TEXT);",
                    [("INSERT INTO content VALUES (?, ?, ?)", r) for r in slides])
            for cid, en, vi in slides:
                self.image(lt + "image/%d_%d.png" % (_id, cid))
                self.put(lt + "mp3/%d_%d.mp3" % (_id, cid), MP3)
                self.put(lt + "text/%d_%d.txt" % (_id, cid), "%s\n%s\n" % (en, vi))
            if vid:
                self.video(vid, title)
        for (_id,) in self.rows(dbs["lesson_chem"], "SELECT _id FROM lesson"):
            self.image(el + "chemstories/image/%d.png" % _id)
            self.put(el + "chemstories/txt/%d.txt" % _id, text("Story %d" % (_id % 100), 6))
            self.put(el + "chemstories/mp3/%d.mp3" % _id, MP3)
        for _id, topic in self.rows(dbs["entertainment"], "SELECT _id, image_topic FROM lesson"):
            self.image(el + "entertainment/image/%d_1.png" % _id)
            if topic:
                self.image(el + "entertainment/image/%s_0.png" % topic)
        for _id, title, vid in self.rows(dbs["advanced"], "SELECT _id, title, video FROM lesson"):
            self.put(CONTENT + "/data/app/englishreading/mp3/%d.mp3" % _id, MP3)
            self.image(el + "image/image2/%d.png" % _id)
            if vid:
                self.video(vid, title)

        # Type 1 (basic) lessons come from the bundled zip.
        with zipfile.ZipFile(os.path.join(self.root, REMOTE, "english_listening.zip")) as z:
            basic = self.put("_basic.db", z.read("english_listening_basic.db"))
        for _id, title, vid in self.rows(basic, "SELECT _id, title, video FROM lesson"):
            self.put(CONTENT + "/englishspeaking/mp3/lesson/%d.mp3" % _id, MP3)
            self.image(el + "image/image1/%d.png" % _id)
            if vid:
                self.video(vid, title)
        for _id, lesson in self.rows(basic, "SELECT _id, lesson FROM examples"):
            self.put(CONTENT + "/englishspeaking/mp3/example/lesson_%d/%d.mp3" % (lesson, _id), MP3)
        os.remove(basic)
        for (icon,) in self.rows(os.path.join(self.root, REMOTE, "jalnotia_app_v11.db"), "SELECT icon FROM app"):
            self.image(CONTENT + "/data/app/otherapp/icon/%s.png" % icon)

        for alias, target in ALIASES.items():
            link = os.path.join(self.root, *alias.split("/"))
            src = os.path.join(self.root, *target.split("/"))
            os.makedirs(os.path.dirname(link), exist_ok=True)
            try:
                os.symlink(src, link, target_is_directory=True)
            except OSError:
                shutil.copytree(src, link)


def translate(q, sl, tl):
    if sl == "auto":
        sl = "vi" if re.search(r"[^\x00-\x7f]", q) else "en"
    table = EN_VI if (sl, tl) == ("en", "vi") else VI_EN if (sl, tl) == ("vi", "en") else None
    parts = []
    for sentence in re.findall(r"[^.!?]+[.!?]*\s*", q) or [q]:
        out = sentence
        if table is not None:
            tokens = re.findall(r"\w+|[^\w\s]", sentence)
            words, i = [], 0
            while i < len(tokens):
                for n in (4, 3, 2, 1):
                    key = " ".join(tokens[i:i + n]).lower()
                    if len(tokens[i:i + n]) == n and key in table:
                        words.append(table[key])
                        i += n
                        break
                else:
                    words.append(tokens[i])
                    i += 1
            out = re.sub(r" ([^\w\s])", r"\1", " ".join(words))
            if out and sentence.strip()[:1].isupper():
                out = out[0].upper() + out[1:]
            out += sentence[len(sentence.rstrip()):]
        parts.append([out, sentence, None, None, 1])
    return [parts, None, sl]


def handwriting(body, itc):
    try:
        ink = json.loads(body or b"{}")["requests"][0]["ink"]
        points = sum(len(stroke[0]) for stroke in ink)
    except (ValueError, KeyError, IndexError, TypeError):
        points = 0
    words = [vi for _, _, vi in WORDS] if itc.startswith("vi") else [w for w, _, _ in WORDS]
    cands = [words[(points + k) % len(words)] for k in range(3)]
    return ["SUCCESS", [["ink-%d" % points, cands, [], {"is_html_escaped": False}]]]


class Handler(BaseHTTPRequestHandler):
    root = None
    overlay = None
    TYPES = {".txt": "text/plain; charset=utf-8", ".mp3": "audio/mpeg", ".png": "image/png",
             ".zip": "application/zip", ".db": "application/octet-stream"}

    def log_message(self, fmt, *args):
        pass

    def target(self):
        parts = urlsplit(self.path)
        if re.match(r"https?://", self.path, re.I) and parts.hostname not in ("127.0.0.1", "localhost"):
            host, path = (parts.hostname or "").lower(), parts.path
        else:
            # Origin form /host/path, also when sent through the proxy to this server's own address.
            host, _, path = parts.path.lstrip("/").partition("/")
            host, path = host.split(":")[0].lower(), "/" + path
        return host, unquote(path), parse_qs(parts.query)

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def json(self, code, obj):
        self.reply(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self, body=None):
        host, path, query = self.target()
        arg = lambda name, default="": query.get(name, [default])[0]
        m = re.match(r"/api/v2/entries/[^/]+/([^/]+)$", path)
        if host == "api.dictionaryapi.dev" and m:
            word = m.group(1).strip().lower()
            if word in IPA:
                return self.json(200, [{"word": word, "phonetic": IPA[word],
                                        "phonetics": [{"text": IPA[word], "audio": ""}], "meanings": []}])
            return self.json(404, {"title": "No Definitions Found", "message": "No entry for " + word,
                                   "resolution": "Try another word."})
        if path == "/translate_a/single":
            return self.json(200, translate(arg("q"), arg("sl", "auto"), arg("tl", "vi")))
        if host == "inputtools.google.com" and path == "/request" and body is not None:
            return self.json(200, handwriting(body, arg("itc")))
        segments = [s for s in path.split("/") if s]
        if host and body is None:
            for base in filter(None, (self.overlay, self.root)):
                file = os.path.join(base, host, *segments)
                if os.path.isfile(file):
                    with open(file, "rb") as f:
                        data = f.read()
                    return self.reply(200, data, self.TYPES.get(os.path.splitext(file)[1], "application/octet-stream"))
            m = re.search(r"/dictionary/en/(us|uk)/([^/]+)\.mp3$", path)
            if host in ("203.0.113.10", "203.0.113.25") and m and m.group(2).replace("_", " ").lower() in EN_VI:
                return self.reply(200, MP3, "audio/mpeg")
        self.reply(404, b"not found\n", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.do_GET(body)

    def do_CONNECT(self):
        # No TLS here: https through the proxy fails at once instead of reaching a real host.
        self.reply(502, b"", "text/plain")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--overlay", help="folder whose <host>/<path> files are served first")
    ap.add_argument("--exit-on-stdin-eof", action="store_true", help="stop when stdin closes (parent gone)")
    args = ap.parse_args()

    root = tempfile.mkdtemp(prefix="content-server-")
    try:
        Builder(root).build()
        Handler.root, Handler.overlay = root, args.overlay
        httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        httpd.daemon_threads = True
        signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
        if args.exit_on_stdin_eof:
            def watch():
                sys.stdin.buffer.read()
                os.kill(os.getpid(), signal.SIGTERM)
            threading.Thread(target=watch, daemon=True).start()
        print("PORT %d" % httpd.server_address[1], flush=True)
        try:
            httpd.serve_forever()
        except KeyboardInterrupt:
            pass
        finally:
            httpd.server_close()
    finally:
        shutil.rmtree(root, ignore_errors=True)


if __name__ == "__main__":
    main()
