# Stand-in for the radio stations' live streams (stream.tunr.test/<slug>.mp3): endless silent
# 128 kbit/s MP3, paced at real time, with ICY "StreamTitle" metadata when asked (Icy-MetaData: 1).
# Data: stations from data/stations.json (url / url_resolved); playlists from data/songs.json, picked
# by the station's first tag that has one. The current song moves on every SONG_SECONDS of wall time.
import time
from urllib.parse import urlsplit

from common import BYTES_PER_SECOND, frame, load

HOSTS = ["stream.tunr.test"]
METAINT = 16000
SONG_SECONDS = 15
HEAD_START = 2.0          # seconds of audio sent at once so the player can start quickly
DEAD = {"/sleutelstad-oldies.mp3"}  # this station's stream is dead: answered with 503

SONGS = load("songs.json")
STATIONS = {}
for index, s in enumerate(load("stations.json")):
    for u in (s["url"], s["url_resolved"]):
        if urlsplit(u).hostname in HOSTS:
            STATIONS[urlsplit(u).path] = (index, s)


def playlist(station):
    for tag in station["tags"].split(","):
        if tag.strip() in SONGS:
            return SONGS[tag.strip()]
    return ["%s - Live" % station["name"]]


def title_at(index, station, now):
    songs = playlist(station)
    return songs[(int(now // SONG_SECONDS) + index) % len(songs)]


def icy_block(title):
    text = ("StreamTitle='%s';" % title).encode("utf-8")[:255 * 16]
    n = -(-len(text) // 16)
    return bytes([n]) + text + bytes(n * 16 - len(text))


def handle(h):
    if h.url_path in DEAD:
        return h.send(503, "stream offline\n")
    found = STATIONS.get(h.url_path)
    if not found:
        return h.not_found("no such stream")
    index, station = found
    icy = h.headers.get("Icy-MetaData", "").strip() == "1"
    h.close_connection = True
    h.send_response(200)
    h.send_header("Content-Type", "audio/mpeg")
    h.send_header("Cache-Control", "no-cache, no-store")
    h.send_header("Connection", "close")
    h.send_header("icy-name", station["name"])
    h.send_header("icy-genre", station["tags"])
    h.send_header("icy-br", "128")
    if icy:
        h.send_header("icy-metaint", str(METAINT))
    h.end_headers()
    if h.command == "HEAD":
        return

    start = time.monotonic()
    sent = 0            # audio bytes sent
    until_meta = METAINT
    i = 0               # frame number
    while True:
        ahead = sent - (time.monotonic() - start + HEAD_START) * BYTES_PER_SECOND
        if ahead > 0:
            time.sleep(min(0.5, ahead / BYTES_PER_SECOND))
            continue
        audio = b"".join(frame(n) for n in range(i, i + 10))   # ~0.26 s
        i += 10
        sent += len(audio)
        out = bytearray()
        while audio:
            n = min(len(audio), until_meta) if icy else len(audio)
            out += audio[:n]
            audio = audio[n:]
            if icy:
                until_meta -= n
                if until_meta == 0:
                    out += icy_block(title_at(index, station, time.time()))
                    until_meta = METAINT
        h.wfile.write(out)
        h.wfile.flush()
