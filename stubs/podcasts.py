# Stand-in for Apple's podcast services and the podcasts themselves:
#   rss.applemarketingtools.com  top-podcast charts (v2 JSON)
#   itunes.apple.com             legacy genre charts (/{cc}/rss/toppodcasts/...), /search (podcasts and
#                                the song search of data/Artwork.kt), /lookup (podcast + episodes)
#   feeds.tunr.test/<slug>.xml   each podcast's RSS 2.0 feed
#   media.tunr.test/<slug>/<ep>.mp3  episode audio: finite silent MP3, Range/206 for seeking
# Data: data/podcasts.json (podcasts; "popularity" per country = chart score, its keys = the countries
# the podcast is available in; episodes with "seconds" = duration) and data/songs.json ("Artist - Title").
# Artwork lives on art.tunr.test (served by icons.py from ART_SUBJECTS).
import re
from email.utils import format_datetime
from datetime import datetime
from xml.sax.saxutils import escape

from common import fold, frame_offset, frames_for, int_arg, load, mp3_range

HOSTS = ["rss.applemarketingtools.com", "itunes.apple.com", "feeds.tunr.test", "media.tunr.test"]
GENRES = {1321: "Business", 1303: "Comedy", 1512: "Health & Fitness", 1487: "History", 1305: "Kids & Family",
          1310: "Music", 1489: "News", 1533: "Science", 1324: "Society & Culture", 1545: "Sports",
          1318: "Technology", 1488: "True Crime"}
COUNTRY3 = {"us": "USA", "nl": "NLD", "de": "DEU", "be": "BEL", "gb": "GBR", "fr": "FRA"}
ART = "https://art.tunr.test"

PODCASTS = load("podcasts.json")
BY_ID = {str(p["id"]): p for p in PODCASTS}
BY_SLUG = {p["slug"]: p for p in PODCASTS}


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", fold(text)).strip("-")


SONGS = {}  # song slug -> (artist, title, genre); only "Artist - Title" entries are songs
for genre, entries in load("songs.json").items():
    for entry in entries:
        if " - " in entry:
            artist, title = entry.split(" - ", 1)
            SONGS.setdefault(slug(entry), (artist, title, genre))

# art.tunr.test paths (without the trailing <W>x<H>bb.png) that have artwork
ART_SUBJECTS = {"podcast/" + p["slug"] for p in PODCASTS} | \
    {"podcast/%s/%s" % (p["slug"], e["slug"]) for p in PODCASTS for e in p["episodes"]} | \
    {"song/" + s for s in SONGS}


def art(subject, size):
    return "%s/%s/%dx%dbb.png" % (ART, subject, size, size)


def available(p, cc):
    return cc.lower() in p["popularity"]


def chart(cc, genre=None):
    rows = [p for p in PODCASTS if available(p, cc) and (genre is None or p["genreId"] == genre)]
    return sorted(rows, key=lambda p: -p["popularity"][cc.lower()])


def feed_url(p):
    return "https://feeds.tunr.test/%s.xml" % p["slug"]


def view_url(p, cc="us"):
    return "https://podcasts.apple.com/%s/podcast/%s/id%s" % (cc, p["slug"], p["id"])


def newest(p):
    return max(e["date"] for e in p["episodes"])


def episode_bytes(e):
    return frame_offset(frames_for(e["seconds"]))


def episode_url(p, e):
    return "https://media.tunr.test/%s/%s.mp3" % (p["slug"], e["slug"])


# --- rss.applemarketingtools.com --------------------------------------------

def top_v2(h):
    m = re.fullmatch(r"/api/v2/([a-zA-Z]{2})/podcasts/top/(\d+)/podcasts\.json", h.url_path)
    if not m:
        return h.not_found()
    cc, limit = m.group(1).lower(), min(int(m.group(2)), 200)
    results = [{
        "artistName": p["artist"], "id": str(p["id"]), "name": p["name"], "kind": "podcasts",
        "artworkUrl100": art("podcast/" + p["slug"], 100),
        "genres": [{"genreId": str(p["genreId"]), "name": GENRES[p["genreId"]],
                    "url": "https://itunes.apple.com/%s/genre/id%d" % (cc, p["genreId"])},
                   {"genreId": "26", "name": "Podcasts", "url": "https://itunes.apple.com/%s/genre/id26" % cc}],
        "url": view_url(p, cc),
    } for p in chart(cc)[:limit]]
    h.send_json({"feed": {
        "title": "Top Shows", "id": "https://rss.applemarketingtools.com" + h.url_path,
        "author": {"name": "Apple", "url": "https://www.apple.com/"},
        "links": [{"self": "https://rss.applemarketingtools.com" + h.url_path}],
        "copyright": "Copyright © 2025 Apple Inc. All rights reserved.", "country": cc,
        "icon": "https://www.apple.com/favicon.ico", "updated": format_datetime(datetime.now().astimezone()),
        "results": results}})


# --- itunes.apple.com -------------------------------------------------------

def legacy_chart(h):
    parts = h.url_path.strip("/").split("/")
    if len(parts) < 4 or parts[1:3] != ["rss", "toppodcasts"] or parts[-1] != "json":
        return h.not_found()
    cc = parts[0].lower()
    opts = dict(p.split("=", 1) for p in parts[3:-1] if "=" in p)
    limit = int_arg(opts.get("limit"), 10, 1, 200)
    genre = int_arg(opts.get("genre"), None)
    entries = [{
        "im:name": {"label": p["name"]},
        "im:image": [{"label": art("podcast/" + p["slug"], s), "attributes": {"height": str(s)}} for s in (55, 60, 170)],
        "summary": {"label": p["description"]},
        "im:price": {"label": "Get", "attributes": {"amount": "0", "currency": "USD"}},
        "im:contentType": {"attributes": {"term": "Podcast", "label": "Podcast"}},
        "rights": {"label": "© %s" % p["artist"]},
        "title": {"label": "%s - %s" % (p["name"], p["artist"])},
        "link": {"attributes": {"rel": "alternate", "type": "text/html", "href": view_url(p, cc)}},
        "id": {"label": view_url(p, cc), "attributes": {"im:id": str(p["id"])}},
        "im:artist": {"label": p["artist"]},
        "category": {"attributes": {"im:id": str(p["genreId"]), "term": GENRES[p["genreId"]], "label": GENRES[p["genreId"]],
                                    "scheme": "https://podcasts.apple.com/%s/genre/id%d" % (cc, p["genreId"])}},
        "im:releaseDate": {"label": newest(p)},
    } for p in chart(cc, genre)[:limit]]
    feed = {"author": {"name": {"label": "iTunes Store"}, "uri": {"label": "http://www.apple.com/itunes/"}},
            "updated": {"label": datetime.now().astimezone().isoformat(timespec="seconds")},
            "rights": {"label": "Copyright 2008 Apple Inc."},
            "title": {"label": "iTunes Store: Top Podcasts" + (" in " + GENRES[genre] if genre in GENRES else "")},
            "icon": {"label": "http://itunes.apple.com/favicon.ico"},
            "id": {"label": "https://itunes.apple.com" + h.url_path}}
    # like the real feed: one entry serializes as a bare object, none leaves "entry" out
    if len(entries) == 1:
        feed["entry"] = entries[0]
    elif entries:
        feed["entry"] = entries
    h.send_json({"feed": feed})


def podcast_row(p, cc):
    return {
        "wrapperType": "track", "kind": "podcast", "collectionId": p["id"], "trackId": p["id"],
        "artistName": p["artist"], "collectionName": p["name"], "trackName": p["name"],
        "collectionCensoredName": p["name"], "trackCensoredName": p["name"],
        "collectionViewUrl": view_url(p, cc), "trackViewUrl": view_url(p, cc), "feedUrl": feed_url(p),
        "artworkUrl30": art("podcast/" + p["slug"], 30), "artworkUrl60": art("podcast/" + p["slug"], 60),
        "artworkUrl100": art("podcast/" + p["slug"], 100), "artworkUrl600": art("podcast/" + p["slug"], 600),
        "collectionPrice": 0.0, "trackPrice": 0.0, "collectionExplicitness": "notExplicit",
        "trackExplicitness": "cleaned", "releaseDate": newest(p), "trackCount": len(p["episodes"]),
        "country": COUNTRY3.get(cc, cc.upper()), "currency": "USD", "primaryGenreName": GENRES[p["genreId"]],
        "contentAdvisoryRating": "Clean", "genreIds": [str(p["genreId"]), "26"],
        "genres": [GENRES[p["genreId"]], "Podcasts"],
    }


def episode_row(p, e, cc):
    return {
        "wrapperType": "podcastEpisode", "kind": "podcast-episode", "trackId": e["id"], "trackName": e["title"],
        "collectionId": p["id"], "collectionName": p["name"], "artistName": p["artist"],
        "description": e["description"], "shortDescription": e["short"], "releaseDate": e["date"],
        "trackTimeMillis": e["seconds"] * 1000, "episodeUrl": episode_url(p, e), "previewUrl": episode_url(p, e),
        "artworkUrl60": art("podcast/%s/%s" % (p["slug"], e["slug"]), 60),
        "artworkUrl160": art("podcast/%s/%s" % (p["slug"], e["slug"]), 160),
        "artworkUrl600": art("podcast/%s/%s" % (p["slug"], e["slug"]), 600),
        "episodeFileExtension": "mp3", "episodeContentType": "audio", "closedCaptioning": "none",
        "feedUrl": feed_url(p), "trackViewUrl": view_url(p, cc) + "?i=%d" % e["id"],
        "country": COUNTRY3.get(cc, cc.upper()), "genres": [{"name": GENRES[p["genreId"]], "id": str(p["genreId"])}],
    }


def song_row(key, cc):
    artist, title, genre = SONGS[key]
    n = sorted(SONGS).index(key)
    return {
        "wrapperType": "track", "kind": "song", "trackId": 1500000001 + n, "collectionId": 1400000001 + n,
        "artistName": artist, "trackName": title, "collectionName": title + " - Single",
        "artworkUrl30": art("song/" + key, 30), "artworkUrl60": art("song/" + key, 60),
        "artworkUrl100": art("song/" + key, 100), "trackTimeMillis": 180000 + n * 1000 % 60000,
        "primaryGenreName": genre.capitalize(), "country": COUNTRY3.get(cc, cc.upper()), "currency": "USD",
    }


def results(h, rows):
    h.send_json({"resultCount": len(rows), "results": rows})


def search(h):
    cc = (h.arg("country") or "us").lower()
    words = fold(h.arg("term", "")).split()
    limit = int_arg(h.arg("limit"), 50, 1, 200)
    media, entity = h.arg("media", "all"), h.arg("entity", "")
    rows = []
    if words and (media == "podcast" or entity == "podcast" or media == "all" and not entity):
        for p in chart(cc):
            text = fold(p["name"] + " " + p["artist"])
            if all(w in text for w in words):
                rows.append(podcast_row(p, cc))
    if words and (media in ("music", "all") or entity in ("song", "musicTrack")) and entity != "podcast":
        for key, (artist, title, _) in SONGS.items():
            text = fold(artist + " " + title)
            if all(w in text for w in words):
                rows.append(song_row(key, cc))
    results(h, rows[:limit])


def lookup(h):
    cc = (h.arg("country") or "us").lower()
    limit = int_arg(h.arg("limit"), 50, 1, 200)
    rows = []
    for pid in (h.arg("id") or "").split(","):
        p = BY_ID.get(pid.strip())
        if not p or not available(p, cc):
            continue
        rows.append(podcast_row(p, cc))
        if h.arg("entity") == "podcastEpisode":
            eps = sorted(p["episodes"], key=lambda e: e["date"], reverse=True)[:limit]
            rows += [episode_row(p, e, cc) for e in eps]
    results(h, rows)


# --- feeds.tunr.test / media.tunr.test --------------------------------------

def rss_date(iso):
    return format_datetime(datetime.fromisoformat(iso.replace("Z", "+00:00")))


def feed(h):
    p = BY_SLUG.get(h.url_path.strip("/").removesuffix(".xml"))
    if not p or not h.url_path.endswith(".xml"):
        return h.not_found()
    items = []
    for e in sorted(p["episodes"], key=lambda e: e["date"], reverse=True):
        items.append("""    <item>
      <title>%s</title>
      <description><![CDATA[%s]]></description>
      <itunes:summary>%s</itunes:summary>
      <pubDate>%s</pubDate>
      <guid isPermaLink="false">%s</guid>
      <enclosure url="%s" length="%d" type="audio/mpeg"/>
      <itunes:duration>%d:%02d</itunes:duration>
      <itunes:image href="%s"/>
    </item>""" % (escape(e["title"]), e["description"], escape(e["short"]), rss_date(e["date"]), e["id"],
                  escape(episode_url(p, e)), episode_bytes(e), e["seconds"] // 60, e["seconds"] % 60,
                  escape(art("podcast/%s/%s" % (p["slug"], e["slug"]), 600))))
    xml = """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">
  <channel>
    <title>%s</title>
    <link>%s</link>
    <language>en</language>
    <description><![CDATA[<p>%s</p>]]></description>
    <itunes:summary>%s</itunes:summary>
    <itunes:author>%s</itunes:author>
    <itunes:image href="%s"/>
    <itunes:category text="%s"/>
%s
  </channel>
</rss>
""" % (escape(p["name"]), escape(view_url(p)), p["description"], escape(p["description"]), escape(p["artist"]),
       escape(art("podcast/" + p["slug"], 600)), escape(GENRES[p["genreId"]]), "\n".join(items))
    h.send(200, xml, "application/rss+xml; charset=utf-8")


def media(h):
    m = re.fullmatch(r"/([a-z0-9-]+)/([a-z0-9-]+)\.mp3", h.url_path)
    p = BY_SLUG.get(m.group(1)) if m else None
    e = next((e for e in p["episodes"] if e["slug"] == m.group(2)), None) if p else None
    if not e:
        return h.not_found()
    total = episode_bytes(e)
    start, end, status = 0, total - 1, 200
    rng = re.fullmatch(r"bytes=(\d*)-(\d*)", h.headers.get("Range", "").strip())
    if rng and rng.group(1) + rng.group(2):
        if rng.group(1):
            start = int(rng.group(1))
            end = min(int(rng.group(2)), total - 1) if rng.group(2) else total - 1
        else:  # suffix range: the last N bytes
            start = max(total - int(rng.group(2)), 0)
        if start >= total or end < start:
            return h.send(416, b"", "audio/mpeg", {"Content-Range": "bytes */%d" % total})
        status = 206
    h.send_response(status)
    h.send_header("Content-Type", "audio/mpeg")
    h.send_header("Accept-Ranges", "bytes")
    h.send_header("Content-Length", str(end - start + 1))
    h.send_header("ETag", '"%s"' % e["id"])
    if status == 206:
        h.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, total))
    h.end_headers()
    if h.command != "HEAD":
        for chunk in mp3_range(start, end + 1):
            h.wfile.write(chunk)


def handle(h):
    if h.host == "rss.applemarketingtools.com":
        return top_v2(h)
    if h.host == "feeds.tunr.test":
        return feed(h)
    if h.host == "media.tunr.test":
        return media(h)
    if h.url_path == "/search":
        return search(h)
    if h.url_path == "/lookup":
        return lookup(h)
    legacy_chart(h)
