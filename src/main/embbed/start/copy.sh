#!/bin/sh
# copy.sh -d DIR -v VERSION: puts DIR/share/postgresql.conf.sample at DIR/conf/postgresql.conf
. "$(dirname "$0")/common.sh"
need dir "$dir"
mkdir -p "$dir/conf" && cp "$dir/share/postgresql.conf.sample" "$dir/conf/postgresql.conf" 2>&1 || fail "copy postgresql.conf"
echo "postgresql.conf of $version copied"
