#!/bin/sh
# Stand-in hosts for the remote service platform that the Eclipse plug-in (001_com) drives over SSH:
# a local sshd (Debian openssh-server) on 127.0.0.1-127.0.0.4 port 22 with keyboard-interactive
# login, users admin/admin (System Manager) and cust/cust01 (service nodes) with /bin/sh and
# password-less sudo, and the remote tools of stubs/ssh/bin installed where the plug-in calls them.
# Simulated layout: System Manager 127.0.0.2; cluster1 = ce-1 127.0.0.3, ce-2 127.0.0.4.
# Idempotent (the simulated hosts' state is reset); run as root.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
if ! [ -x /usr/sbin/sshd ] || ! [ -x /usr/lib/openssh/sftp-server ] || ! command -v sudo >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server openssh-sftp-server sudo
fi
for u in admin:admin cust:cust01; do
  id "${u%%:*}" >/dev/null 2>&1 || useradd -m -s /bin/sh "${u%%:*}"
  echo "$u" | chpasswd
done
cat > /etc/sudoers.d/jaltatia-stub <<'S'
Defaults env_keep += "SSH_CONNECTION JALTATIA_STUB_STATE"
admin ALL=(ALL) NOPASSWD: ALL
cust ALL=(ALL) NOPASSWD: ALL
S
chmod 440 /etc/sudoers.d/jaltatia-stub

# remote tools
mkdir -p /opt/Jaltatia/AUS/install
cp "$HERE"/bin/stub-lib.sh "$HERE"/bin/eclipse_helper.sh "$HERE"/bin/service_util.sh /opt/Jaltatia/AUS/install/
for t in deploy_service ce enableDebugCe disableDebugCe; do cp "$HERE/bin/$t" /usr/local/bin/; done
STATE=/var/lib/jaltatia-stub
mkdir -p $STATE && chmod 1777 $STATE
rm -rf "$STATE"/127.0.0.*   # hosts start empty
[ -f $STATE/topology ] || printf 'cluster1|ce-1|127.0.0.3\ncluster1|ce-2|127.0.0.4\n' > $STATE/topology

# sshd of its own
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
# containers have no login uid to set
sed -i 's/^session\s\+required\s\+pam_loginuid.so/session optional pam_loginuid.so/' /etc/pam.d/sshd
CONF=/etc/ssh/sshd_jaltatia_config
cat > $CONF <<'C'
Port 22
ListenAddress 127.0.0.1
ListenAddress 127.0.0.2
ListenAddress 127.0.0.3
ListenAddress 127.0.0.4
PidFile /run/sshd-jaltatia.pid
HostKey /etc/ssh/ssh_host_ed25519_key
HostKey /etc/ssh/ssh_host_rsa_key
HostKey /etc/ssh/ssh_host_ecdsa_key
KbdInteractiveAuthentication yes
PasswordAuthentication no
PubkeyAuthentication no
UsePAM yes
PrintMotd no
PrintLastLog no
MaxSessions 50
MaxStartups 50
Subsystem sftp /usr/lib/openssh/sftp-server
C
if [ -f /run/sshd-jaltatia.pid ] && kill -0 "$(cat /run/sshd-jaltatia.pid)" 2>/dev/null; then
  kill -HUP "$(cat /run/sshd-jaltatia.pid)"
else
  /usr/sbin/sshd -f $CONF
fi
echo "sshd for the plug-in's stand-in hosts on 127.0.0.1-127.0.0.4:22"
