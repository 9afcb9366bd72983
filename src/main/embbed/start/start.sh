#!/bin/sh
# start.sh -d DIR -D DATA -P PORT -u USER: starts the server on DATA with DIR/conf/postgresql.conf, as USER
. "$(dirname "$0")/common.sh"
need dir "$dir"; need data "$data"; need user "$user"
cp "$dir/conf/postgresql.conf" "$data/postgresql.conf" 2>&1 || fail "copy postgresql.conf"
# the server logs to a file in DATA, so that it holds no output of this script open
su "$user" -s /bin/sh -c "'$dir/bin/pg_ctl' start -w -D '$data' -l '$data/postgresql.log' -o \"-k '$data'\"" 2>&1 || fail "pg_ctl start"
