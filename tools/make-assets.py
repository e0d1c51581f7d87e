#!/usr/bin/env python3
"""Builds the data shipped in src/main/assets from the SQL under tools/assets-src:

  src/main/assets/data/english_listening.zip  holding english_listening_basic.db (type 1 lessons)
  src/main/assets/jalnotia_app_v11.db          the other-apps list (R.string.sdcard_jalnotia_db_new)

Run from anywhere: python3 tools/make-assets.py. The outputs are committed; run it again after
changing the SQL. Basic lesson transcripts and examples are stored in the format
UtilFunction.decryption(text, id) reads: Base64 of the UTF-8 bytes, each byte XORed with id & 0xFF.
"""
import base64
import os
import sqlite3
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, "assets-src")
ASSETS = os.path.join(HERE, "..", "src", "main", "assets")
APP_DB_NAME = "jalnotia_app_v11.db"


def encrypt(text, key):
    return base64.b64encode(bytes(b ^ (key & 0xFF) for b in text.encode("utf-8"))).decode("ascii")


def build_db(sql_file, out_path):
    if os.path.exists(out_path):
        os.remove(out_path)
    db = sqlite3.connect(out_path)
    with open(sql_file, encoding="utf-8") as f:
        db.executescript(f.read())
    return db


def build_basic(out_path):
    db = build_db(os.path.join(SRC, "english_listening_basic.sql"), out_path)
    for table, column in (("lesson", "transcript"), ("examples", "example")):
        rows = db.execute("SELECT _id, %s FROM %s" % (column, table)).fetchall()
        for row_id, text in rows:
            db.execute("UPDATE %s SET %s = ? WHERE _id = ?" % (table, column), (encrypt(text, row_id), row_id))
    db.commit()
    db.execute("VACUUM")
    db.close()


def main():
    os.makedirs(os.path.join(ASSETS, "data"), exist_ok=True)
    with tempfile.TemporaryDirectory() as tmp:
        basic = os.path.join(tmp, "english_listening_basic.db")
        build_basic(basic)
        # The app unzips the archive into <root>/data, so the db sits at the top of the zip.
        # A fixed entry date keeps the archive identical between runs.
        info = zipfile.ZipInfo("english_listening_basic.db", date_time=(2024, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        info.external_attr = 0o100644 << 16
        with zipfile.ZipFile(os.path.join(ASSETS, "data", "english_listening.zip"), "w") as z, open(basic, "rb") as f:
            z.writestr(info, f.read())
    db = build_db(os.path.join(SRC, "jalnotia_app.sql"), os.path.join(ASSETS, APP_DB_NAME))
    db.commit()
    db.close()


if __name__ == "__main__":
    main()
