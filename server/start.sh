#!/usr/bin/env bash
# Starts PostgreSQL (own data folder, as postgres) and parse-server on localhost in the background;
# does nothing for what already answers; returns once the Parse server answers.
set -e
cd "$(dirname "$0")"
PG=$(ls -d /usr/lib/postgresql/*/bin | tail -1)
if ! "$PG/pg_isready" -q -h localhost -p 54329; then
  if [ ! -f db/PG_VERSION ]; then
    mkdir -p db && chown postgres db
    su postgres -c "$PG/initdb -A trust -U postgres -D '$PWD/db'" > /dev/null
  fi
  su postgres -c "$PG/pg_ctl -w -D '$PWD/db' -l '$PWD/db/log' -o '-p 54329 -k /tmp' start" > /dev/null
  "$PG/createdb" -h localhost -p 54329 -U postgres parse 2> /dev/null || true
fi
if ! curl -sf http://localhost:1337/parse/health > /dev/null; then
  [ -d node_modules ] || npm ci --silent
  nohup node_modules/.bin/parse-server config.js > parse.log 2>&1 &
  for i in $(seq 60); do
    curl -sf http://localhost:1337/parse/health > /dev/null && exit 0
    sleep 1
  done
  cat parse.log; exit 1
fi
