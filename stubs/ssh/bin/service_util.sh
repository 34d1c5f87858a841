#!/bin/sh
# Stand-in for the System Manager's service_util.sh: -p installed services, -n <svar> '<cluster>'
# install and deploy to the cluster's nodes, -fu name version cluster undeploy, --delete name version.
. "$(dirname "$0")/stub-lib.sh"
case "$1" in
-p) while read -r s; do echo "$s | installed"; done < "$ROOT/$HOST/services" ;;
-n) [ -f "$2" ] || { echo "service_util: $2 not found"; exit 1; }
    svc=$(basename "$2" .svar)
    add_line "$ROOT/$HOST/services" "$svc"
    for ip in $(cluster_nodes "$3"); do
      mkdir -p "$ROOT/$ip"; add_line "$ROOT/$ip/deployed" "$svc"
      log_at "$ip" "deployed $svc"
    done
    echo "Service $svc installed and deployed to cluster $3" ;;
-fu) for ip in $(cluster_nodes "$4"); do
      del_line "$ROOT/$ip/deployed" "$2-$3"; log_at "$ip" "undeployed $2-$3"
    done
    echo "Service $2-$3 undeployed from cluster $4" ;;
--delete) if grep -qxF "$2-$3" "$ROOT/$HOST/services"; then
      del_line "$ROOT/$HOST/services" "$2-$3"; echo "Delete service $2 version $3 : true"
    else echo "Delete service $2 version $3 : false"; fi ;;
*) echo "usage: service_util.sh -p | -n svar cluster | -fu name version cluster | --delete name version" >&2; exit 1 ;;
esac
