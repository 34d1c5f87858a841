#!/bin/sh
# Host setup for the collaboration data tests (011_factory): local PostgreSQL (Debian postgresql)
# with databases asm and asmlocal owned by asm/asm on 127.0.0.1:5432, and the stand-in platform
# script that the CORS DAOs run. Idempotent; run as root from the repository root.
set -e
command -v pg_ctlcluster >/dev/null && command -v sudo >/dev/null || \
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends postgresql sudo
pg_ctlcluster 15 main start 2>/dev/null || true
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='asm'\"" | grep -q 1 || \
  su postgres -c "psql -qc \"CREATE ROLE asm LOGIN PASSWORD 'asm'\""
for db in asm asmlocal; do
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 || \
    su postgres -c "createdb -O asm $db"
done
install -D -m 755 stubs/aura/setupService.sh /opt/Jaltatia/aura/bin/setupService.sh
