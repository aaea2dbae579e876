#!/usr/bin/env bash
# Stand-in for the station's database: starts MariaDB (Debian's mariadb-server) unless it runs,
# and loads stubs/sql/smkenter.sql into it.
root=$(cd "$(dirname "$0")/.." && pwd)
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
  for _ in $(seq 100); do mysqladmin ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
mysql < "$root/stubs/sql/smkenter.sql"
