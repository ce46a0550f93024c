#!/bin/sh
# Starts this server's Elasticsearch node (com.zoho.za.dae.elastic.ESWrapperManager) in the
# background. Elasticsearch refuses to run as root: run as root, the node runs as ES_USER
# (default "elastic", created if missing) and the ES home is handed to that user.
cd "$(dirname "$0")" || exit 1
ES_HOME=$(cd .. && pwd)
ES_USER=${ES_USER:-elastic}
JVM_OPTIONS=$(grep -v '^#' ../config/jvm.options | tr '\n' ' ')
# the heap (MB) of config/es-additional-wrapper.conf
HEAP_INIT=$(sed -n 's/^wrapper.java.initmemory=//p' ../config/es-additional-wrapper.conf)
HEAP_MAX=$(sed -n 's/^wrapper.java.maxmemory=//p' ../config/es-additional-wrapper.conf)
CMD="java -Xms${HEAP_INIT}m -Xmx${HEAP_MAX}m $JVM_OPTIONS -Des.path.home='$ES_HOME' -cp '$ES_HOME/lib/*' com.zoho.za.dae.elastic.ESWrapperManager"
mkdir -p ../logs ../data
touch ../es.anchor
if [ "$(id -u)" = 0 ]; then
  id "$ES_USER" >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin "$ES_USER"
  chown -R "$ES_USER" "$ES_HOME"
  su "$ES_USER" -s /bin/sh -c "cd '$PWD' && exec $CMD" > ../logs/es.out 2>&1 &
else
  sh -c "exec $CMD" > ../logs/es.out 2>&1 &
fi
echo $! > ../es.pid
