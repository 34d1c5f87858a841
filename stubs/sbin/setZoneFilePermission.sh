#!/bin/sh
# Stands in for the host's /opt/Jaltatia/CommonServerPlatform/bin/setZoneFilePermission.sh (run
# through sudo by ZoneFileWriter): makes one zone file, or "all" of them, group read/writable for bind.
MASTER=/var/named/master
if [ "$1" = all ]; then set -- "$MASTER"/*.zone; fi
[ -e "$1" ] || { echo "setZoneFilePermission.sh: no such zone file: $1" >&2; exit 1; }
chgrp bind "$@" && chmod g+rw "$@"
