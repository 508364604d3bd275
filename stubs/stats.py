# Stand-in for the usage-statistics Supabase edge function (tunr.supabase.co, POST /functions/v1/ping with
# header apikey). Each accepted ping is appended with its arrival time as one JSON line to .run/pings.jsonl.
import json
import os
import threading
from datetime import datetime, timezone

from common import RUN

HOSTS = ["tunr.supabase.co"]
API_KEY = "tunr-public-anon-key"  # what BuildConfig.SUPABASE_KEY holds
PINGS = os.path.join(RUN, "pings.jsonl")
_lock = threading.Lock()


def recorded():
    if not os.path.exists(PINGS):
        return []
    with open(PINGS, encoding="utf-8") as f:
        return [json.loads(line) for line in f if line.strip()]


def handle(h):
    if h.url_path.rstrip("/") != "/functions/v1/ping":
        return h.send_json({"code": "NOT_FOUND", "message": "Requested function was not found"}, 404)
    if h.headers.get("apikey") is None:
        return h.send_json({"message": "No API key found in request"}, 401)
    if h.headers.get("apikey") != API_KEY:
        return h.send_json({"message": "Invalid API key"}, 401)
    if h.command != "POST":
        return h.send_json({"error": "method not allowed"}, 405)
    try:
        body = json.loads(h.body.decode("utf-8"))
        if not isinstance(body, dict):
            raise ValueError
    except ValueError:
        return h.send_json({"error": "body must be a JSON object"}, 400)
    line = {"received_at": datetime.now(timezone.utc).isoformat(timespec="milliseconds"), "ping": body}
    with _lock, open(PINGS, "a", encoding="utf-8") as f:
        f.write(json.dumps(line, ensure_ascii=False) + "\n")
    h.send_json({"ok": True})
