#!/bin/bash
# Stands in for the host product's server-home installer (a plain working replacement):
# lays a product installation with a running PostgreSQL 15 at DIR.
# Usage: server-home.sh DIR PORT [POSTGRES_PASSWORD]
set -e
[ $# -ge 2 ] || { echo "usage: $0 DIR PORT [POSTGRES_PASSWORD]" >&2; exit 2; }
TPL=$(cd "$(dirname "$0")/server-home" && pwd)
PGBIN=/usr/lib/postgresql/15/bin
EXTDIR=/usr/share/postgresql/15/extension
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
PORT=$2
PGPW=${3:-pgSecret123}

# 1. templates
cp -R "$TPL/bin" "$TPL/tools" "$TPL/conf" "$DIR/"
sed -i "s/@PORT@/$PORT/" "$DIR/conf/database_params.conf"
chmod 755 "$DIR/bin/initPgsql.sh" "$DIR/tools/postgres/bin/change_datadir_perm.sh"

# 2. pgadmin extension stand-in
for f in pgadmin.control pgadmin--1.0.sql; do
  [ -e "$EXTDIR/$f" ] || install -m 644 "$TPL/extension/$f" "$EXTDIR/$f"
done

# 3. db home: bin as a folder of symlinks, ext_conf
link_bin() { mkdir -p "$1"; for f in "$PGBIN"/*; do ln -sfn "$f" "$1/"; done; }
link_bin "$DIR/pgsql/bin"
mkdir -p "$DIR/pgsql/ext_conf"
cp "$TPL/pgsql/ext_conf/postgres_ext.conf" "$DIR/pgsql/ext_conf/"

# 8. reachability for the postgres user (needed before initdb runs)
d=$DIR
while [ "$d" != / ]; do chmod o+x "$d"; d=$(dirname "$d"); done
chmod 755 "$DIR" "$DIR/pgsql" "$DIR/pgsql/bin" "$DIR/pgsql/ext_conf"

# 4. data folder
"$DIR/bin/initPgsql.sh" "$PGPW" > /dev/null

# 5. start (the log must be writable by postgres)
install -o postgres -g postgres -m 644 /dev/null "$DIR/pgsql/server.log"
su postgres -c "cd / && '$DIR/pgsql/bin/pg_ctl' -w -D '$DIR/pgsql/data' -o '-p $PORT' -l '$DIR/pgsql/server.log' start" > /dev/null \
  || { cat "$DIR/pgsql/server.log" >&2; exit 1; }

# 6. product role, database and audit table
export PGPASSWORD=$PGPW
PSQL="$PGBIN/psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $PORT"
$PSQL -U postgres -d postgres -c "CREATE ROLE produser LOGIN CREATEDB PASSWORD 'prodpass'" \
      -c "CREATE DATABASE proddb OWNER produser"
PGPASSWORD=prodpass $PSQL -U produser -d proddb -c 'CREATE TABLE "DBCredentialsAudit" ("USERNAME" varchar(100) PRIMARY KEY, "PASSWORD" varchar(200), LAST_MODIFIED_TIME timestamp)' \
      -c "INSERT INTO \"DBCredentialsAudit\" VALUES ('postgres', 'outdated-password', now())"

# 7. extracted new bundle
link_bin "$DIR/backup/pgsql/bin"
mkdir -p "$DIR/backup/pgsql/ext_conf"
chmod 755 "$DIR/backup" "$DIR/backup/pgsql" "$DIR/backup/pgsql/bin" "$DIR/backup/pgsql/ext_conf"

echo "server home ready at $DIR (postgres on port $PORT, log $DIR/pgsql/server.log)"
