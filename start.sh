#!/usr/bin/env bash
# Builds the service, creates the support database (PostgreSQL standing in for XuguDB) and starts it.
# On the first start config/version.properties says initsql=false, so InitVersionConfig runs sql/*.sql.
# Arguments go to the program, e.g. ./start.sh --project.type=eidi
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/watchDogs-1.0.0.jar ] || mvn -B -q package -DskipTests
PGHOST=127.0.0.1 PGUSER=postgres
psql -h "$PGHOST" -U "$PGUSER" -tAc "select 1 from pg_database where datname = 'watchdogs'" | grep -q 1 \
  || psql -h "$PGHOST" -U "$PGUSER" -qc "create database watchdogs"
mkdir -p config
[ -f config/version.properties ] || printf 'version=1.0.0\ninitsql=false\n' > config/version.properties
exec java -jar target/watchDogs-1.0.0.jar "$@"
