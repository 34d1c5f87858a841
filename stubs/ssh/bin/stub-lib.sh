# Stand-in helper for the remote service platform's command-line tools (sourced by the scripts
# beside it): each simulated host is one 127.0.0.x address of the local sshd; its state lives in
# files under $ROOT/<ip>/, the cluster layout in $ROOT/topology ("cluster|node name|node ip").
ROOT=${JALTATIA_STUB_STATE:-/var/lib/jaltatia-stub}
HOST=$(echo "$SSH_CONNECTION" | cut -d' ' -f3)
HOST=${HOST:-127.0.0.1}
umask 000
mkdir -p "$ROOT/$HOST"
touch "$ROOT/$HOST/services" "$ROOT/$HOST/deployed" "$ROOT/$HOST/ce.log"

# node IPs of a cluster
cluster_nodes() { awk -F'|' -v c="$1" '$1==c {print $3}' "$ROOT/topology"; }
# add_line FILE LINE / del_line FILE LINE
add_line() { grep -qxF "$2" "$1" 2>/dev/null || echo "$2" >> "$1"; }
del_line() { mkdir -p "$(dirname "$1")"; touch "$1"; grep -vxF "$2" "$1" > "$1.tmp"; cat "$1.tmp" > "$1"; rm -f "$1.tmp"; }
# log MSG (this host) / log_at IP MSG
log() { log_at "$HOST" "$*"; }
log_at() { h=$1; shift; mkdir -p "$ROOT/$h"; echo "$(date '+%F %T') [$h] $*" >> "$ROOT/$h/ce.log"; }
