# The one process behind every stand-in host: listens on 127.0.0.1:443 (TLS) and :80 (plain) and
# hands each request to the module whose HOSTS list holds the Host header. Also the control host.
#   python3 server.py                run (start.sh does this)
#   python3 server.py --hosts        print every host name, one a line (start.sh builds cert + hosts file from it)
#   python3 server.py --fingerprint  hash of code, data and cert; /health reports the running one
import sys

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__

import glob
import hashlib
import json
import os
import ssl
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

import icons
import nominatim
import podcasts
import radiobrowser
import stats
import streams
import tiles
from common import RUN

HERE = os.path.dirname(os.path.abspath(__file__))
CONTROL = "control.stubs.test"
MODULES = [radiobrowser, streams, podcasts, icons, tiles, nominatim, stats]
ROUTES = {host: m for m in MODULES for host in m.HOSTS}
HOSTS = [CONTROL] + [h for m in MODULES for h in m.HOSTS]
FAILED = set()  # hosts switched to answer 503 by /fail


def fingerprint():
    h = hashlib.sha256()
    files = sorted(glob.glob(os.path.join(HERE, "*.py")) + glob.glob(os.path.join(HERE, "data", "*")))
    for path in files + [os.path.join(RUN, "cert.pem")]:
        if os.path.exists(path):
            with open(path, "rb") as f:
                h.update(os.path.relpath(path, HERE).encode() + b"\0" + f.read())
    return h.hexdigest()[:16]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stand-in"
    timeout = 120

    # --- helpers the modules use ---
    def send(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, status=200, headers=None):
        self.send(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8", headers)

    def not_found(self, what="not found"):
        self.send_json({"error": what}, 404)

    def arg(self, name, default=None):
        return self.query.get(name, default)

    # --- dispatch ---
    def dispatch(self):
        parts = urlsplit(self.path)
        self.url_path = parts.path
        self.raw_query = parts.query
        self.query = dict(parse_qsl(parts.query, keep_blank_values=True))
        self.host = (self.headers.get("Host") or "").split(":")[0].strip().lower().rstrip(".")
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        try:
            if self.host == CONTROL:
                return control(self)
            if self.host in FAILED:
                return self.send_json({"error": "service unavailable (stand-in fail switch)"}, 503)
            module = ROUTES.get(self.host)
            if module is None:
                return self.send_json({"error": "no stand-in for host %r" % self.host}, 421)
            module.handle(self)
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError, TimeoutError):
            self.close_connection = True
        except Exception:
            traceback.print_exc()
            self.close_connection = True
            try:
                self.send_json({"error": "stand-in crashed, see server.log"}, 500)
            except OSError:
                pass

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = dispatch

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), getattr(self, "host", "-"), fmt % args))


def control(h):
    """Test-only switches: /health, /fail?host=&on=1|0, /reset, /pings."""
    if h.url_path == "/health":
        return h.send_json({"ok": True, "fingerprint": FINGERPRINT, "hosts": HOSTS, "failed": sorted(FAILED)})
    if h.url_path == "/fail":
        host = (h.arg("host") or "").strip().lower()
        if host not in ROUTES:
            return h.send_json({"error": "unknown host %r" % host}, 400)
        if h.arg("on", "1") in ("0", "false", "off"):
            FAILED.discard(host)
        else:
            FAILED.add(host)
        return h.send_json({"ok": True, "failed": sorted(FAILED)})
    if h.url_path == "/reset":
        FAILED.clear()
        radiobrowser.reset()
        return h.send_json({"ok": True, "failed": []})
    if h.url_path == "/pings":
        return h.send_json(stats.recorded())
    h.not_found()


class Server(ThreadingHTTPServer):
    daemon_threads = True
    ctx = None

    def get_request(self):
        sock, addr = self.socket.accept()
        if self.ctx:
            # The handshake runs later, in the request's own thread, so one slow client can't block accept().
            sock = self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False)
        return sock, addr

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)


def main():
    global FINGERPRINT
    FINGERPRINT = fingerprint()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    ctx.set_alpn_protocols(["http/1.1"])
    tls = Server(("127.0.0.1", 443), Handler)
    tls.ctx = ctx
    plain = Server(("127.0.0.1", 80), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("stand-ins up on 127.0.0.1:443 and :80 (%s), %d hosts" % (FINGERPRINT, len(HOSTS)), flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    if "--hosts" in sys.argv:
        print("\n".join(HOSTS))
    elif "--fingerprint" in sys.argv:
        print(fingerprint())
    else:
        main()
