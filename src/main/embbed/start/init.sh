#!/bin/sh
# init.sh -d DIR -D DATA -u USER -v VERSION -P PORT: initdb on DATA with USER as its superuser
. "$(dirname "$0")/common.sh"
need dir "$dir"; need data "$data"; need user "$user"
# PostgreSQL refuses to run as root: the OS user USER owns DATA and runs the server
id "$user" >/dev/null 2>&1 || useradd -r "$user" 2>&1 || fail "useradd $user"
chown "$user" "$data" 2>&1 || fail "chown $data"
su "$user" -s /bin/sh -c "'$dir/bin/initdb' -D '$data' -U '$user'" 2>&1 || fail "initdb"
