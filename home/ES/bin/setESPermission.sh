#!/bin/sh
# Gives the node's user the permissions its Elasticsearch home needs (read and write on the
# folder, the start and stop scripts executable); run over SSH by LinuxESHandler after the copy.
cd "$(dirname "$0")/.." || exit 1
chmod -R u+rwX . && chmod 755 bin/es-start.sh bin/es-stop.sh bin/LinuxActionHandler && echo "Permission Set Successfully"
