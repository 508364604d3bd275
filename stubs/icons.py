# Stand-in for everything that serves station logos and artwork, as solid-colour PNGs (colour from the name):
#   tunr.online/assets/data/icons/{CC}.json  per-country icon tables of IconMap.kt (data/icontables.json
#                                            lists per country the station uuids keyed by uuid "u" and by
#                                            normalized name "n"; a country not listed, e.g. BE or _world, is 404)
#   logos.tunr.test/...                      the station favicons of data/stations.json and the table icons
#   www.google.com/s2/favicons, icons.duckduckgo.com/ip3/<host>.ico   favicon services of LogoSources.kt,
#                                            answering for the homepage hosts of data/stations.json
#   art.tunr.test/<subject>/<W>x<H>bb.png    podcast, episode and song artwork (subjects from podcasts.py)
import functools
import re
from urllib.parse import urlsplit

import podcasts
from common import colour, icon_key, int_arg, load, png

HOSTS = ["tunr.online", "logos.tunr.test", "www.google.com", "icons.duckduckgo.com", "art.tunr.test"]
LOGOS = "https://logos.tunr.test"

STATIONS = load("stations.json")
BY_UUID = {s["stationuuid"]: s for s in STATIONS}
HOMEPAGE_HOSTS = {urlsplit(s["homepage"]).hostname for s in STATIONS if s["homepage"]}

TABLES = {}
for cc, lists in load("icontables.json").items():
    TABLES[cc] = {"u": {u: "%s/icons/%s.png" % (LOGOS, u) for u in lists["u"]},
                  "n": {icon_key(BY_UUID[u]["name"]): "%s/icons/%s/%s.png" % (LOGOS, cc.lower(), icon_key(BY_UUID[u]["name"]))
                        for u in lists["n"]}}

# every logos.tunr.test path the data refers to
LOGO_PATHS = {urlsplit(s["favicon"]).path for s in STATIONS if urlsplit(s["favicon"]).hostname == "logos.tunr.test"}
LOGO_PATHS |= {urlsplit(url).path for t in TABLES.values() for part in t.values() for url in part.values()}


@functools.lru_cache(maxsize=256)
def image(name, width, height):
    return png(width, height, colour(name))


def send_png(h, name, size, status=200):
    h.send(status, image(name, size, size), "image/png", {"Cache-Control": "public, max-age=86400"})


def handle(h):
    path = h.url_path
    if h.host == "tunr.online":
        m = re.fullmatch(r"/assets/data/icons/([A-Za-z_]+)\.json", path)
        if m and m.group(1) in TABLES:
            return h.send_json(TABLES[m.group(1)])
        return h.not_found()
    if h.host == "logos.tunr.test":
        if path in LOGO_PATHS:
            return send_png(h, path, int_arg(h.arg("sz"), 128, 1, 512))
        return h.not_found()
    if h.host == "www.google.com" and path == "/s2/favicons":
        domain = (h.arg("domain") or "").lower()
        if domain in HOMEPAGE_HOSTS:
            return send_png(h, domain, int_arg(h.arg("sz"), 128, 1, 256))
        return send_png(h, "default-globe", 16, 404)  # like Google: a 404 with a tiny default icon
    if h.host == "icons.duckduckgo.com":
        m = re.fullmatch(r"/ip3/(.+)\.ico", path)
        if m and m.group(1).lower() in HOMEPAGE_HOSTS:
            return send_png(h, m.group(1).lower(), 64)
        return h.not_found()
    if h.host == "art.tunr.test":
        m = re.fullmatch(r"/(.+)/(\d+)x(\d+)bb\.(png|jpg)", path)
        if m and m.group(1) in podcasts.ART_SUBJECTS:
            return h.send(200, image(m.group(1), min(int(m.group(2)), 1200), min(int(m.group(3)), 1200)), "image/png")
        return h.not_found()
    h.not_found()
