#!/usr/bin/env bash
# Stops what start.sh started: the Parse Server process and the PostgreSQL cluster in .data/pg.
# Data is kept; remove .data/ for a clean start.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${PARSE_DATA_DIR:-$HERE/.data}"
PGDATA="$DATA/pg"
PGBIN=/usr/lib/postgresql/15/bin
PIDFILE="$DATA/parse-server.pid"
cd /

server="not running"
pid="$(cat "$PIDFILE" 2>/dev/null || true)"
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q "index.js" "/proc/$pid/cmdline" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  server="stopped"
fi
rm -f "$PIDFILE"

db="not running"
if [ -s "$PGDATA/PG_VERSION" ] && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
  db="stopped"
fi

echo "codeapp backend: Parse Server $server, PostgreSQL $db"
