#!/usr/bin/env bash
# Starts the stand-ins for every server the app calls (stubs/server.py on 127.0.0.1:443 TLS and :80),
# after making stubs/.run/{key.pem,cert.pem,trust.p12,hosts} for the JVM. Idempotent: a server that
# already answers with the current code, data and cert is left alone.   stubs/start.sh stop  stops it.
# JVM flags: -Djdk.net.hosts.file=stubs/.run/hosts -Djavax.net.ssl.trustStore=stubs/.run/trust.p12
#            -Djavax.net.ssl.trustStorePassword=stubpass
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
PY="${PYTHON:-python3}"
export PYTHONDONTWRITEBYTECODE=1
mkdir -p "$RUN"

stop() {
  local pid
  pid="$(cat "$RUN/server.pid" 2>/dev/null || true)"
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    echo "stand-ins stopped (pid $pid)"
  fi
  rm -f "$RUN/server.pid"
}

if [ "${1:-}" = "stop" ]; then stop; exit 0; fi

# Host names come from the modules' HOSTS lists (server.py --hosts): the cert and the hosts file use the same list.
mapfile -t HOSTS < <("$PY" "$DIR/server.py" --hosts)
HOSTLINE="127.0.0.1 ${HOSTS[*]}"
HOSTSFILE="$HOSTLINE"$'\n'"127.0.0.1 localhost"
if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/key.pem" ] || [ ! -s "$RUN/trust.p12" ] \
   || [ "$(cat "$RUN/hosts" 2>/dev/null)" != "$HOSTSFILE" ] \
   || ! openssl x509 -checkend 86400 -noout -in "$RUN/cert.pem" >/dev/null 2>&1; then
  SAN="$(printf 'DNS:%s,' "${HOSTS[@]}")"
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$RUN/key.pem" -out "$RUN/cert.pem" -days 30 \
    -subj "/CN=stand-in" -addext "subjectAltName=${SAN%,}" 2>/dev/null
  rm -f "$RUN/trust.p12"
  keytool -importcert -noprompt -alias standin -file "$RUN/cert.pem" -keystore "$RUN/trust.p12" \
    -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
  printf '%s\n' "$HOSTSFILE" > "$RUN/hosts"
  echo "made a new certificate for ${#HOSTS[@]} hosts"
fi

WANT="$("$PY" "$DIR/server.py" --fingerprint)"
healthy() {
  curl -fsS --max-time 2 --cacert "$RUN/cert.pem" --resolve control.stubs.test:443:127.0.0.1 \
    https://control.stubs.test/health 2>/dev/null | grep -q "\"fingerprint\": \"$WANT\""
}

if healthy; then echo "stand-ins already running ($WANT)"; exit 0; fi
stop
cd "$DIR"
setsid nohup "$PY" "$DIR/server.py" >> "$RUN/server.log" 2>&1 < /dev/null &
echo $! > "$RUN/server.pid"
for _ in $(seq 60); do
  if healthy; then echo "stand-ins running (pid $(cat "$RUN/server.pid"), $WANT)"; exit 0; fi
  sleep 0.25
done
echo "stand-ins did not come up; last lines of $RUN/server.log:" >&2
tail -n 20 "$RUN/server.log" >&2
exit 1
