#!/usr/bin/env bash
# Starts a local PostgreSQL (installed from Debian's packages when missing), prepares the test
# database scanner_test with the amcheck and citext extensions, then builds and runs the tests.
# Run it as root from the project's root: bash run-tests.sh
set -eu
if ! ls /usr/share/postgresql/*/extension/amcheck.control >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-contrib
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
ALTER USER postgres PASSWORD 'postgres';
SELECT 'CREATE DATABASE scanner_test' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'scanner_test')\gexec
\c scanner_test
CREATE EXTENSION IF NOT EXISTS amcheck;
CREATE EXTENSION IF NOT EXISTS citext;
SQL
mvn -B -q test
