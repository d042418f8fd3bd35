#!/usr/bin/env bash
# Makes the repository database ready on this machine: installs Debian's PostgreSQL when missing,
# starts it when none is running, creates the role and database drarara (password drarara) and
# the repository tables (src/main/resources/sql/schema.sql).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_isready -q -h localhost; then
	if [ -z "$(pg_lsclusters -h)" ]; then
		pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -1)" main
	fi
	read -r version name _ < <(pg_lsclusters -h | head -1)
	pg_ctlcluster "$version" "$name" start
	until pg_isready -q -h localhost; do sleep 1; done
fi
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'drarara'")" = 1 ] || sql "CREATE ROLE drarara LOGIN PASSWORD 'drarara'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'drarara'")" = 1 ] || su postgres -c "createdb -O drarara drarara"
PGPASSWORD=drarara PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U drarara -d drarara -f src/main/resources/sql/schema.sql
