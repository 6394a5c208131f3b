#!/usr/bin/env bash
# Stands in for Azure blob storage (the firmware files of J19): starts Azurite's blob service only,
# on 127.0.0.1:10000, with its data in $AZURITE_DIR (default target/azurite, emptied first), waits
# for the port and writes the node process's pid to $AZURITE_DIR/azurite.pid (stop.sh reads it).
# Needs `npm ci` in this folder first.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${AZURITE_DIR:-$here/../../target/azurite}"
rm -rf "$dir" && mkdir -p "$dir"
node "$here/node_modules/azurite/dist/src/blob/main.js" --blobHost 127.0.0.1 --blobPort 10000 \
    --location "$dir" --disableTelemetry --silent >"$dir/azurite.log" 2>&1 &
echo $! >"$dir/azurite.pid"
for _ in $(seq 150); do
    if (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null; then exit 0; fi
    kill -0 "$(cat "$dir/azurite.pid")" 2>/dev/null || break
    sleep 0.2
done
echo "azurite did not start, see $dir/azurite.log" >&2
exit 1
