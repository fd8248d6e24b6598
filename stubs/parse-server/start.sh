#!/usr/bin/env bash
# Starts the local Codeapp backend: a PostgreSQL 15 + PostGIS cluster on 127.0.0.1:5433 and
# Parse Server on http://127.0.0.1:1337/parse, then seeds the sample Cliente row.
# Idempotent: installs only what is missing and leaves running services alone.
# Run as root (apt-get, runuser). Stop with stop.sh. Everything it creates lives in .data/.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${PARSE_DATA_DIR:-$HERE/.data}"
PGDATA="$DATA/pg"
export PGPORT="${PGPORT:-5433}"
PARSE_PORT="${PARSE_PORT:-1337}"
PGBIN=/usr/lib/postgresql/15/bin
SOCKDIR=/tmp
HEALTH_URL="http://127.0.0.1:$PARSE_PORT/parse/health"
export DEBIAN_FRONTEND=noninteractive
cd /   # commands run as postgres must not start in a folder it cannot read

say() { echo "start.sh: $*" >&2; }
fail() { say "ERROR: $*"; exit 1; }

[ "$(id -u)" = 0 ] || fail "run as root (it installs packages and runs PostgreSQL as user postgres)"
command -v node >/dev/null || fail "node is missing (Node 20 expected)"

# 1. Debian packages: PostgreSQL 15 with PostGIS 3.
if [ ! -x "$PGBIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  while pgrep -x apt-get >/dev/null || pgrep -x dpkg >/dev/null; do sleep 5; done
  if ! apt-cache show postgresql-15-postgis-3 >/dev/null 2>&1; then
    say "apt-get update"
    apt-get update -qq
  fi
  say "installing postgresql-15-postgis-3"
  apt-get install -y -qq postgresql-15 postgresql-15-postgis-3 >/dev/null
fi

# 2. Node packages.
if [ ! -d "$HERE/node_modules/parse-server" ]; then
  say "npm ci"
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

# 3. PostgreSQL cluster under $PGDATA, owned by postgres (initdb refuses root).
mkdir -p "$DATA"
as_pg() { runuser -u postgres -- "$@"; }
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  install -d -o postgres -g postgres -m 700 "$PGDATA"
  as_pg test -w "$PGDATA" || fail "user postgres cannot write $PGDATA (set PARSE_DATA_DIR to a folder it can reach)"
  say "initdb $PGDATA"
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --no-locale \
    --auth-local=peer --auth-host=scram-sha-256 >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 -o \
    "-c port=$PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$SOCKDIR" start >/dev/null \
    || { tail -n 20 "$PGDATA/server.log" >&2 || true; fail "PostgreSQL did not start"; }
fi

# 4. Role and database "parse" (password "parse"), with PostGIS.
psql_pg() { as_pg "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$SOCKDIR" -p "$PGPORT" -U postgres "$@"; }
psql_pg -d postgres -v role=parse -v pw=parse -v db=parse >/dev/null <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pw')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
psql_pg -d parse -c 'SET client_min_messages TO warning' -c 'CREATE EXTENSION IF NOT EXISTS postgis' >/dev/null

# 5. Parse Server in the background, unless it already answers.
health_ok() {
  node -e 'fetch(process.argv[1]).then(r => r.json()).then(j => process.exit(j.status === "ok" ? 0 : 1)).catch(() => process.exit(1))' "$HEALTH_URL"
}
PIDFILE="$DATA/parse-server.pid"
if health_ok; then
  state="already running"
else
  pid="$(cat "$PIDFILE" 2>/dev/null || true)"
  if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
    PARSE_DATA_DIR="$DATA" PARSE_PORT="$PARSE_PORT" \
      setsid nohup node "$HERE/index.js" >>"$DATA/parse-server.log" 2>&1 </dev/null &
    echo $! >"$PIDFILE"
  fi
  for _ in $(seq 1 60); do
    health_ok && break
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
    sleep 1
  done
  health_ok || { tail -n 30 "$DATA/parse-server.log" >&2 || true; fail "Parse Server did not become healthy"; }
  state="started"
fi

# 6. Sample data (only when there is no Cliente row).
seed="$(PARSE_PORT="$PARSE_PORT" node "$HERE/seed.js")" || fail "seeding failed"

echo "codeapp backend up ($state): Parse Server http://127.0.0.1:$PARSE_PORT/parse (app id codeapp), PostgreSQL 127.0.0.1:$PGPORT db parse, data $DATA; $seed"
