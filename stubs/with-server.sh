#!/usr/bin/env bash
# Runs a command with the stub library server up (see README), then stops the server.
here=$(cd "$(dirname "$0")" && pwd)
log="$here/run/server.log"
mkdir -p "$here/run"
python3 "$here/server.py" > "$log" 2>&1 &
server=$!
for _ in $(seq 100); do
  grep -q "stub server ready" "$log" && break
  kill -0 "$server" 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.1
done
"$@"
status=$?
kill "$server"
exit $status
