#!/bin/sh
# Stand-in for the System Manager's eclipse_helper.sh: -l clusters, -c '<cluster>' "node | ip",
# -s '<cluster>' "service | cluster | deployed" for services deployed on the cluster's nodes.
. "$(dirname "$0")/stub-lib.sh"
case "$1" in
-l) cut -d'|' -f1 "$ROOT/topology" | sort -u ;;
-c) awk -F'|' -v c="$2" '$1==c {print $2 " | " $3}' "$ROOT/topology" ;;
-s) for ip in $(cluster_nodes "$2"); do cat "$ROOT/$ip/deployed" 2>/dev/null; done | sort -u |
      while read -r s; do echo "$s | $2 | deployed"; done ;;
*) echo "usage: eclipse_helper.sh -l | -c cluster | -s cluster" >&2; exit 1 ;;
esac
