#!/bin/sh
# update.sh -d DIR -db DATABASE -p PASSWORD -u USER -P PORT: creates DATABASE and sets USER's password
. "$(dirname "$0")/common.sh"
need dir "$dir"; need database "$database"; need password "$password"; need user "$user"; need port "$port"
sql() { "$dir/bin/psql" -h localhost -p "$port" -U "$user" -d postgres -v ON_ERROR_STOP=1 -c "$1" 2>&1; }
sql "CREATE DATABASE \"$database\"" || fail "create database $database"
sql "ALTER USER \"$user\" PASSWORD '$password'" || fail "set password of $user"
