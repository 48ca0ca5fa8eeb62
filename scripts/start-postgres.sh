#!/usr/bin/env bash
# Starts a throwaway PostgreSQL for the service and its tests (Debian's server, its own data folder
# and port), then creates the databases "users" (the service) and "users_test" (the tests).
set -euo pipefail
PGPORT="${PGPORT:-54329}"
PGDATA="${PGDATA:-/tmp/user-service-pg}"

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
BIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"

# initdb and pg_ctl refuse root: as root they run as user postgres.
as_owner() { if [ "$(id -u)" = 0 ]; then (cd /tmp && runuser -u postgres -- "$@"); else "$@"; fi; }

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
  as_owner "$BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 >/dev/null
fi
# A server that stopped with its machine leaves lock files whose process id may now be another
# process's, so pg_ctl would take it for running: a lock whose process does not run in PGDATA goes.
stale() { [ "$(readlink -f "/proc/$(head -1 "$1")/cwd" 2>/dev/null)" != "$(readlink -f "$PGDATA")" ]; }
if ! "$BIN/pg_isready" -q -h localhost -p "$PGPORT"; then
  for lock in "$PGDATA/postmaster.pid" "/tmp/.s.PGSQL.$PGPORT.lock"; do
    if [ -e "$lock" ] && stale "$lock"; then rm -f "$lock"; fi
  done
fi
if ! as_owner "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_owner "$BIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -o "-p $PGPORT -k /tmp" -w start
fi
for db in users users_test; do
  if ! psql -h localhost -p "$PGPORT" -U postgres -tAc "select 1 from pg_database where datname = '$db'" | grep -q 1; then
    psql -h localhost -p "$PGPORT" -U postgres -qc "create database $db"
  fi
done
echo "PostgreSQL on port $PGPORT, data in $PGDATA"
