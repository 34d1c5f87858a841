#!/bin/sh
# Stand-in for the service platform's /opt/Jaltatia/aura/bin/setupService.sh (a host part, no
# registry serves it). Only "-a" is done: it rewrites the HTTP CORS allow-list,
# /opt/Jaltatia/aura/conf/cors-allowed-origins, one origin a line: the entries of zr_http_cors
# plus those of zr_http_cors_by_cluster for the clusters whose zr_fsinstance rows name this host.
# Database settings: libpq PG* variables from /opt/Jaltatia/aura/conf/setupService.env when
# present, else 127.0.0.1, database asm, asm/asm.
# Install: install -D -m 755 stubs/aura/setupService.sh /opt/Jaltatia/aura/bin/setupService.sh
set -e
[ "$1" = "-a" ] || { echo "usage: $0 -a" >&2; exit 2; }
CONF=/opt/Jaltatia/aura/conf
mkdir -p "$CONF"
[ -f "$CONF/setupService.env" ] && . "$CONF/setupService.env"
export PGHOST="${PGHOST:-127.0.0.1}" PGDATABASE="${PGDATABASE:-asm}" PGUSER="${PGUSER:-asm}" \
  PGPASSWORD="${PGPASSWORD:-asm}" PGOPTIONS
NAMES="'$(hostname -f 2>/dev/null || hostname)'"
for a in $(hostname -I 2>/dev/null); do NAMES="$NAMES,'$a'"; done
psql -Atq -c "SELECT fqdn_or_ip FROM zr_http_cors UNION SELECT fqdn_or_ip FROM zr_http_cors_by_cluster
  WHERE cluster_id IN (SELECT cluster_id FROM zr_fsinstance WHERE managementaccesspointhostname IN ($NAMES))
  ORDER BY 1" > "$CONF/cors-allowed-origins.new"
mv "$CONF/cors-allowed-origins.new" "$CONF/cors-allowed-origins"
