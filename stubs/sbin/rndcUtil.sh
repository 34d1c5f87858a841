#!/bin/sh
# Stands in for the host's /opt/Jaltatia/CommonServerPlatform/bin/rndcUtil.sh (run through sudo by
# RndcInvoker): reads "a:<zone>", "d:<zone>" and "r" lines on stdin and runs rndc addzone/delzone/reload.
MASTER=/var/named/master
rc=0
while IFS= read -r line; do
  case "$line" in
    a:*) z=${line#a:}; rndc addzone "$z" "{ type primary; file \"$MASTER/$z.zone\"; };" || rc=1 ;;
    d:*) z=${line#d:}; rndc delzone "$z" || rc=1 ;;
    r) rndc reload || rc=1 ;;
    *) echo "rndcUtil.sh: unknown request: $line" >&2; rc=2 ;;
  esac
done
exit $rc
