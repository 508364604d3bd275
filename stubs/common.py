# Shared helpers for the stand-in servers (no server of its own): data loading, solid-colour PNGs,
# silent MP3 frames, accent-free matching.
import hashlib
import json
import os
import struct
import unicodedata
import zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), ".run")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def fold(text):
    """Lowercase without accents ("Köln" -> "koln"), for case-/accent-insensitive matching."""
    nfkd = unicodedata.normalize("NFKD", text or "")
    return "".join(c for c in nfkd if unicodedata.category(c) != "Mn").lower()


def icon_key(name):
    """IconMap.key: NFKD, accents dropped, lowercase letters and digits only."""
    return "".join(c for c in fold(name) if c.isalpha() or unicodedata.category(c) == "Nd")


def truthy(value):
    return str(value).lower() in ("true", "1", "yes")


def int_arg(value, default, lo=0, hi=None):
    try:
        n = int(value)
    except (TypeError, ValueError):
        return default
    n = max(lo, n)
    return min(n, hi) if hi is not None else n


# --- images -----------------------------------------------------------------

def colour(name):
    """A stable colour per name (darkened a little so white text would stay readable)."""
    d = hashlib.md5(name.encode("utf-8")).digest()
    return tuple(40 + b % 180 for b in d[:3])


def png(width, height, rgb):
    """A plain solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height, 9)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", raw) + chunk(b"IEND", b"")


# --- MP3 --------------------------------------------------------------------
# MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo. Frame length = 144 * 128000 / 44100 + padding
# = 417 bytes (418 with the padding bit). Header + all-zero side info/main data decodes as silence.
# The padding bit is set whenever it keeps the running length at floor(i * 144 * bitrate / rate),
# which is what a CBR encoder does, so the stream averages exactly 16000 bytes/s.
BITRATE = 128000
RATE = 44100
BYTES_PER_SECOND = BITRATE // 8
FRAME_SECONDS = 1152 / RATE
_FRAME = {False: b"\xff\xfb\x90\x64" + bytes(413), True: b"\xff\xfb\x92\x64" + bytes(414)}


def frame_offset(i):
    """Byte offset of frame i in a stream of these frames."""
    return i * 144 * BITRATE // RATE


def frame(i):
    return _FRAME[frame_offset(i + 1) - frame_offset(i) == 418]


def frames_for(seconds):
    return round(seconds * RATE / 1152)


def mp3_range(start, end):
    """Yields the bytes [start, end) of the endless frame sequence, in chunks."""
    i = start * RATE // (144 * BITRATE)
    while frame_offset(i + 1) <= start:
        i += 1
    while frame_offset(i) > start:
        i -= 1
    buf = bytearray()
    pos = frame_offset(i)
    while pos < end:
        f = frame(i)
        lo, hi = max(start - pos, 0), min(end - pos, len(f))
        buf += f[lo:hi]
        pos += len(f)
        i += 1
        if len(buf) >= 65536:
            yield bytes(buf)
            buf.clear()
    if buf:
        yield bytes(buf)
