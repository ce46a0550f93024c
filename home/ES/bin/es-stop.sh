#!/bin/sh
# Stops this server's Elasticsearch node started by es-start.sh, and waits for it to end.
cd "$(dirname "$0")" || exit 1
rm -f ../es.anchor
[ -f ../es.pid ] || exit 0
PID=$(cat ../es.pid)
NODE=$(pgrep -P "$PID")
pkill -TERM -P "$PID" 2>/dev/null
kill -TERM "$PID" 2>/dev/null
# the node's JVM may outlive the shell that started it
for P in $NODE $PID; do
  for i in $(seq 1 30); do kill -0 "$P" 2>/dev/null || break; sleep 1; done
done
rm -f ../es.pid
