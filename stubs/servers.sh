#!/bin/bash
# Starts (or stops) the Jabber server (ejabberd, from Debian's packages) in a folder of its own and
# the stand-in proxy (stubs/JabberProxy.java) that the MIDlet reaches it through.
# Accounts: alice / alicepw and bob / bobpw on chat.example, each in the other's roster.
# Usage: stubs/servers.sh start|stop
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dir=${CMESSENGER_SERVERS:-/tmp/cmessenger-servers}
ctl() {
	ejabberdctl --config-dir "$dir" --ctl-config "$dir/ctl.cfg" --spool "$dir/db" --logs "$dir/log" \
		--node cmessenger@localhost "$@"
}
case "$1" in
start)
	if [ -f "$dir/proxy.pid" ] && kill -0 "$(cat "$dir/proxy.pid")" 2>/dev/null; then
		exit 0
	fi
	"$0" stop
	rm -rf "$dir"
	mkdir -p "$dir/db" "$dir/log"
	cp "$stubs/ejabberd.yml" /etc/ejabberd/inetrc "$dir/"
	: > "$dir/ctl.cfg"
	chown -R ejabberd "$dir"
	ctl start
	ctl started
	for user in alice bob; do
		ctl register $user chat.example ${user}pw > /dev/null || true
	done
	ctl add_rosteritem alice chat.example bob chat.example Bobby Friends both
	ctl add_rosteritem bob chat.example alice chat.example Alice Friends both
	java "$stubs/JabberProxy.java" 18080 127.0.0.1:5222 > "$dir/proxy.log" 2>&1 &
	echo $! > "$dir/proxy.pid"
	until grep -q listening "$dir/proxy.log"; do
		kill -0 "$(cat "$dir/proxy.pid")" || { cat "$dir/proxy.log"; exit 1; }
		sleep 0.2
	done
	;;
stop)
	if [ -f "$dir/proxy.pid" ]; then
		kill "$(cat "$dir/proxy.pid")" 2>/dev/null || true
		rm -f "$dir/proxy.pid"
	fi
	ctl stop > /dev/null 2>&1 || true
	;;
esac
