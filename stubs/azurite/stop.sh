#!/usr/bin/env bash
# Stops the Azurite blob service that start.sh started (SIGTERM to the node process in the pid file).
set -u
here="$(cd "$(dirname "$0")" && pwd)"
pidfile="${AZURITE_DIR:-$here/../../target/azurite}/azurite.pid"
[ -f "$pidfile" ] || exit 0
pid="$(cat "$pidfile")"
kill -TERM "$pid" 2>/dev/null
for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
rm -f "$pidfile"
