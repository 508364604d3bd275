# Stand-in for the radio-browser.info directory API (all.api / de1 / de2 / fi1.api.radio-browser.info).
# Data: data/stations.json, a list of station objects under the real API's field names.
# Serves json/servers, countries, states/{country}, languages, stations/search, stations/byuuid, url/{uuid}.
import math
import random
import threading
from urllib.parse import unquote

from common import fold, int_arg, load, truthy

MIRRORS = ["de1.api.radio-browser.info", "de2.api.radio-browser.info", "fi1.api.radio-browser.info"]
HOSTS = ["all.api.radio-browser.info"] + MIRRORS

STATIONS = load("stations.json")
BY_UUID = {s["stationuuid"]: s for s in STATIONS}
_lock = threading.Lock()
_clicks = {}  # uuid -> clicks made since start (or since /reset)

NUMERIC = {"votes", "bitrate", "lastcheckok", "clickcount", "clicktrend", "hls", "geo_lat", "geo_long", "stationcount"}


def reset():
    with _lock:
        _clicks.clear()


def row(s, distance=None):
    out = dict(s)
    out["clickcount"] = s["clickcount"] + _clicks.get(s["stationuuid"], 0)
    out.update(changeuuid=s["stationuuid"], serveruuid=None, ssl_error=0,
               lastcheckoktime_iso8601="2025-06-01T12:00:00Z" if s["lastcheckok"] else None)
    if distance is not None:
        out["geo_distance"] = round(distance, 1)
    return out


def haversine(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def matches(value, wanted, exact, is_list=False):
    """Real API semantics: exact = whole (list item) equal, else substring; both case-insensitive."""
    wanted = fold(wanted)
    items = [fold(v).strip() for v in value.split(",")] if is_list else [fold(value)]
    return any(i == wanted for i in items) if exact else any(wanted in i for i in items)


def alive(q):
    rows = STATIONS
    if truthy(q.get("hidebroken", "false")):
        rows = [s for s in rows if s["lastcheckok"] == 1]
    return rows


def search(q):
    rows = alive(q)
    for field, is_list in (("name", False), ("state", False), ("language", True), ("tag", True)):
        if q.get(field):
            key = "tags" if field == "tag" else field
            exact = truthy(q.get(field + "Exact", "false"))
            rows = [s for s in rows if matches(s[key] or "", q[field], exact, is_list)]
    if q.get("countrycode"):
        rows = [s for s in rows if s["countrycode"].lower() == q["countrycode"].strip().lower()]
    if q.get("has_geo_info"):
        want = truthy(q["has_geo_info"])
        rows = [s for s in rows if (s["geo_lat"] is not None and s["geo_long"] is not None) == want]
    dist = {}
    try:
        lat, lon = float(q["geo_lat"]), float(q["geo_long"])
    except (KeyError, ValueError):
        lat = lon = None  # like the real API, geo_distance without both coordinates filters nothing
    if lat is not None:
        for s in rows:
            if s["geo_lat"] is not None and s["geo_long"] is not None:
                dist[s["stationuuid"]] = haversine(lat, lon, s["geo_lat"], s["geo_long"])
        if q.get("geo_distance"):
            limit_m = float(q["geo_distance"])
            rows = [s for s in rows if dist.get(s["stationuuid"], math.inf) <= limit_m]
    out = [row(s, dist.get(s["stationuuid"])) for s in rows]
    return page(ordered(out, q.get("order", "name"), truthy(q.get("reverse", "false"))), q)


def ordered(rows, order, reverse):
    if order == "random":
        rows = list(rows)
        random.shuffle(rows)
        return rows
    if not rows or order not in rows[0]:
        order = "name"

    def key(r):
        v = r.get(order)
        return (v is None, v if v is not None else 0) if order in NUMERIC else (False, fold(str(v or "")))
    # ties stay in name order either way (sort is stable, also with reverse=True)
    by_name = sorted(rows, key=lambda r: (fold(r.get("name", "")), r.get("stationuuid", "")))
    return sorted(by_name, key=key, reverse=reverse)


def page(rows, q):
    offset = int_arg(q.get("offset"), 0)
    limit = int_arg(q.get("limit"), 100000)
    return rows[offset:offset + limit]


def counted(rows, q):
    """Group-and-count helper for countries / states / languages."""
    return page(ordered(rows, q.get("order", "name"), truthy(q.get("reverse", "false"))), q)


def countries(q):
    groups = {}
    for s in alive(q):
        g = groups.setdefault(s["countrycode"], {"name": s["country"], "iso_3166_1": s["countrycode"], "stationcount": 0})
        g["stationcount"] += 1
    return counted(list(groups.values()), q)


def states(q, country):
    groups = {}
    for s in alive(q):
        if not s["state"] or fold(country) not in (fold(s["country"]), fold(s["countrycode"])):
            continue
        g = groups.setdefault((s["country"], s["state"]), {"name": s["state"], "country": s["country"], "stationcount": 0})
        g["stationcount"] += 1
    return counted(list(groups.values()), q)


def languages(q):
    groups = {}
    for s in alive(q):
        codes = s["languagecodes"].split(",")
        for i, lang in enumerate(s["language"].split(",")):
            lang = lang.strip()
            if lang:
                g = groups.setdefault(lang, {"name": lang, "iso_639": codes[i] if i < len(codes) else None, "stationcount": 0})
                g["stationcount"] += 1
    return counted(list(groups.values()), q)


def handle(h):
    q = dict(h.query)
    parts = [unquote(p) for p in h.url_path.strip("/").split("/")]
    if parts and parts[0] == "json":
        parts = parts[1:]
    if not parts or parts[0] == "":
        return h.not_found()
    what, rest = parts[0], [p for p in parts[1:] if p != ""]

    if what == "servers":
        return h.send_json([{"ip": "127.0.0.1", "name": m} for m in MIRRORS])
    if what == "countries":
        return h.send_json(countries(q))
    if what == "states" and rest:
        # The app asks json/states/{country}; the country is matched by name or code.
        return h.send_json(states(q, rest[0]))
    if what == "languages":
        return h.send_json(languages(q))
    if what == "url" and rest:
        s = BY_UUID.get(rest[0])
        if not s:
            return h.send_json({"ok": False, "message": "did not find station with matching uuid"}, 404)
        with _lock:
            _clicks[s["stationuuid"]] = _clicks.get(s["stationuuid"], 0) + 1
        return h.send_json({"ok": True, "message": "retrieved station url", "stationuuid": s["stationuuid"],
                            "name": s["name"], "url": s["url_resolved"]})
    if what == "stations":
        if not rest or rest[0] == "search":
            return h.send_json(search(q))
        if rest[0] == "byuuid":
            wanted = rest[1:] if len(rest) > 1 else [u.strip() for u in q.get("uuids", "").split(",")]
            return h.send_json([row(BY_UUID[u]) for u in dict.fromkeys(wanted) if u in BY_UUID])
    h.not_found()
