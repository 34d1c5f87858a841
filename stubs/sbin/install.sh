#!/bin/sh
# Installs the stand-in host scripts where the asm code calls them, and sets up a local BIND
# (Debian bind9) that takes zones added by rndc, serving only 127.0.0.1. Run as root.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
BIN=/opt/Jaltatia/CommonServerPlatform/bin
mkdir -p "$BIN" /var/named/master
install -m 755 "$HERE/rndcUtil.sh" "$HERE/setZoneFilePermission.sh" "$BIN/"
install -D -m 644 "$HERE/../platform/conf/log4j2.properties" /opt/Jaltatia/Common/conf/log4j2.properties
for c in named:bind9 rndc:bind9-utils dig:bind9-dnsutils sudo:sudo; do
  command -v ${c%%:*} >/dev/null || PKGS="$PKGS ${c#*:}"
done
[ -z "$PKGS" ] || DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $PKGS
chown -R bind:bind /var/named
cat > /etc/bind/named.conf.options <<'CONF'
options {
	directory "/var/named";
	allow-new-zones yes;
	recursion no;
	dnssec-validation no;
	listen-on port 53 { 127.0.0.1; };
	listen-on-v6 { none; };
};
CONF
[ -f /etc/bind/rndc.key ] || rndc-confgen -a
if rndc status >/dev/null 2>&1; then rndc reconfig; else named -u bind -c /etc/bind/named.conf; fi
for i in 1 2 3 4 5 6 7 8 9 10; do rndc status >/dev/null 2>&1 && exit 0; sleep 1; done
echo "named did not start" >&2; exit 1
