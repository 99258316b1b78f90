#!/usr/bin/env bash
# Installs PostgreSQL 15 from Debian's packages when missing, starts it and creates the test database and user.
# Idempotent. Settings (same names the stand-in reads): RTX_DB_NAME, RTX_DB_USER, RTX_DB_PASSWORD, RTX_DB_PORT.
set -euo pipefail
DB_NAME="${RTX_DB_NAME:-rtx}"
DB_USER="${RTX_DB_USER:-rtx}"
DB_PASSWORD="${RTX_DB_PASSWORD:-rtx}"
DB_PORT="${RTX_DB_PORT:-5432}"
SUDO=""
[ "$(id -u)" -ne 0 ] && SUDO="sudo"

if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
	$SUDO apt-get update -q
	DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql-15 postgresql-client-15
fi

if ! pg_lsclusters -h 2>/dev/null | grep -q '^15 *main'; then
	$SUDO pg_createcluster 15 main --port "$DB_PORT"
fi
if ! pg_lsclusters -h | grep '^15 *main' | grep -q online; then
	$SUDO pg_ctlcluster 15 main start
fi
for i in $(seq 1 30); do
	pg_isready -q -h localhost -p "$DB_PORT" && break
	sleep 1
done

psql_su() {
	if [ -z "$SUDO" ]; then runuser -u postgres -- psql -p "$DB_PORT" -v ON_ERROR_STOP=1 -qtA "$@"
	else sudo -u postgres psql -p "$DB_PORT" -v ON_ERROR_STOP=1 -qtA "$@"; fi
}

# Names and password go in as psql variables (quoted by format %I / %L), created only when missing.
psql_su -v u="$DB_USER" -v p="$DB_PASSWORD" -v d="$DB_NAME" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'u', :'p') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'u')\gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'d', :'u') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'d')\gexec
SQL
echo "PostgreSQL ready: jdbc:postgresql://localhost:$DB_PORT/$DB_NAME (user $DB_USER)"
