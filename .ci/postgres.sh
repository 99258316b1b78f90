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

if [ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != "1" ]; then
	psql_su -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != "1" ]; then
	psql_su -c "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\""
fi
echo "PostgreSQL ready: jdbc:postgresql://localhost:$DB_PORT/$DB_NAME (user $DB_USER)"
