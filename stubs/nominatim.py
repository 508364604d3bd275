# Stand-in for OpenStreetMap Nominatim place search (nominatim.openstreetmap.org/search, format jsonv2).
# Data: data/places.json, real places with their real coordinates; "names" holds other-language names, used
# for matching and, per accept-language, for the answer. Prefix matches rank above substring matches.
from common import fold, int_arg, load

HOSTS = ["nominatim.openstreetmap.org"]
PLACES = load("places.json")
COUNTRIES = {  # country names per answer language
    "nl": {"en": "Netherlands", "nl": "Nederland", "de": "Niederlande", "fr": "Pays-Bas"},
    "de": {"en": "Germany", "nl": "Duitsland", "de": "Deutschland", "fr": "Allemagne"},
    "be": {"en": "Belgium", "nl": "België / Belgique / Belgien", "de": "Belgien", "fr": "Belgique"},
    "gb": {"en": "United Kingdom", "nl": "Verenigd Koninkrijk", "de": "Vereinigtes Königreich", "fr": "Royaume-Uni"},
    "fr": {"en": "France", "nl": "Frankrijk", "de": "Frankreich", "fr": "France"},
    "us": {"en": "United States", "nl": "Verenigde Staten", "de": "Vereinigte Staaten", "fr": "États-Unis"},
}
LOCAL = {"nl": "nl", "de": "de", "be": "nl", "gb": "en", "fr": "fr", "us": "en"}


def rank(place, q):
    """0 = a name starts with the query, 1 = contains it, None = no match."""
    names = [fold(n) for n in [place["name"]] + list(place.get("names", {}).values())]
    if any(n.startswith(q) for n in names):
        return 0
    if any(q in n for n in names):
        return 1
    return None


def where(p):
    return fold(" ".join([p["state"], p["cc"]] + list(COUNTRIES[p["cc"]].values())))


def item(i, p, lang):
    name = p.get("names", {}).get(lang, p["name"])
    country = COUNTRIES[p["cc"]].get(lang, COUNTRIES[p["cc"]][LOCAL[p["cc"]]])
    lat, lon = "%.7f" % p["lat"], "%.7f" % p["lon"]
    return {
        "place_id": 100000 + i, "licence": "Data © OpenStreetMap contributors, ODbL 1.0.",
        "osm_type": "relation", "osm_id": 2000000 + i, "lat": lat, "lon": lon,
        "category": "boundary", "type": "administrative", "place_rank": 16, "importance": p["importance"],
        "addresstype": p["type"], "name": name, "display_name": ", ".join([name, p["state"], country]),
        "address": {p["type"]: name, "state": p["state"], "country": country, "country_code": p["cc"]},
        "boundingbox": ["%.7f" % (p["lat"] - 0.1), "%.7f" % (p["lat"] + 0.1), "%.7f" % (p["lon"] - 0.15), "%.7f" % (p["lon"] + 0.15)],
    }


def handle(h):
    if h.url_path.rstrip("/") != "/search":
        return h.not_found()
    if h.arg("format") != "jsonv2":
        return h.send_json({"error": "only format=jsonv2 is served here"}, 400)
    q = fold(h.arg("q", "").strip())
    lang = (h.arg("accept-language") or h.headers.get("Accept-Language") or "en")[:2].lower()
    limit = int_arg(h.arg("limit"), 10, 1, 40)
    # "Paris, France": the first part matches the name, every further part the state or country
    name, *rest = [part.strip() for part in q.split(",")]
    found = [(r, -p["importance"], i, p) for i, p in enumerate(PLACES)
             if name and (r := rank(p, name)) is not None and all(part in where(p) for part in rest)]
    out = [item(i, p, lang) for _, _, i, p in sorted(found)[:limit]]
    if h.arg("addressdetails", "0") != "1":
        for o in out:
            o.pop("address")
    h.send_json(out)
