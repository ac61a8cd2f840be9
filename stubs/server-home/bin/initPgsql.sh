#!/bin/sh
# Stands in for the host product's bin/initPgsql.sh (a plain working replacement).
# Usage: initPgsql.sh [password [algorithm]]
#   with a password: creates a new data folder with initdb;
#   without: resets owner and mode of the existing data folder.
set -e
DBHOME=$(cd "$(dirname "$0")/../pgsql" && pwd)
DATA="$DBHOME/data"
if [ $# -eq 0 ]; then
  if [ ! -d "$DATA" ]; then
    echo "initPgsql.sh: no data folder at $DATA" >&2
    exit 1
  fi
  chown -R postgres:postgres "$DATA"
  chmod 700 "$DATA"
  exit 0
fi
ALG=${2:-scram-sha-256}
case "$ALG" in
  md5|scram-sha-256) ;;
  *) echo "initPgsql.sh: unsupported algorithm: $ALG" >&2; exit 1 ;;
esac
rm -rf "$DATA"
mkdir -p "$DATA" "$DBHOME/ext_conf"
chown postgres:postgres "$DATA"
chmod 700 "$DATA"
PWFILE=$(mktemp)
trap 'rm -f "$PWFILE"' EXIT
printf '%s\n' "$1" > "$PWFILE"
chown postgres "$PWFILE"
chmod 600 "$PWFILE"
su postgres -c "cd / && '$DBHOME/bin/initdb' -D '$DATA' -U postgres -E UTF8 --auth-local=$ALG --auth-host=$ALG --pwfile='$PWFILE'"
cat >> "$DATA/postgresql.conf" <<CONF
listen_addresses = 'localhost'
unix_socket_directories = '/tmp'
password_encryption = '$ALG'
include_dir = '../ext_conf'
CONF
