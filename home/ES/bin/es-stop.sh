#!/bin/sh
# Stops this server's Elasticsearch node started by es-start.sh, and waits for it to end.
cd "$(dirname "$0")" || exit 1
rm -f ../es.anchor
[ -f ../es.pid ] || exit 0
PID=$(cat ../es.pid)
pkill -TERM -P "$PID" 2>/dev/null
kill -TERM "$PID" 2>/dev/null
for i in $(seq 1 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
rm -f ../es.pid
