#!/bin/sh
# Stands in for the host product's tools/postgres/bin/change_datadir_perm.sh (a plain working replacement).
# Usage: change_datadir_perm.sh <dataDir>
set -e
if [ $# -ne 1 ] || [ ! -d "$1" ]; then
  echo "usage: change_datadir_perm.sh <existing data folder>" >&2
  exit 1
fi
chown -R postgres:postgres "$1"
chmod 700 "$1"
