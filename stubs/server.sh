#!/usr/bin/env bash
# Starts the server stand-in (stubs.VendorServer) on 127.0.0.1 at STUB_PORT (default 18801, the
# port that the programs' config.ini name), unless it answers there already. It runs on the
# stations' time, GMT+8, so the seed's days are the programs' days.
root=$(cd "$(dirname "$0")/.." && pwd)
port=${STUB_PORT:-18801}
curl -s -o /dev/null "http://127.0.0.1:$port/" && exit 0
java -Duser.timezone=Asia/Shanghai -cp "$root/stubs/target/classes:$root/stubs/target/lib/*" stubs.VendorServer "$port" ${STUB_SEED:-} \
  > "$root/target/server.log" 2>&1 &
for _ in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:$port/" && exit 0; sleep 0.2; done
echo "server stand-in did not start, see target/server.log" >&2; exit 1
