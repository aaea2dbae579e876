#!/usr/bin/env bash
# Starts 001 (快扫码开票) as built by `mvn package`, with what it needs from stubs/: the server
# stand-in, two scanners (socat pseudo-terminal pairs: the program reads run/001/ttyScanA and
# run/001/ttyScanB, a line written to run/001/scanA or run/001/scanB is a scan), the native folder,
# and a desktop with a tray (desktop.sh) where there is none. config.ini is kept in run/001.
root=$(cd "$(dirname "$0")/.." && pwd)
run="$root/run/001"
mkdir -p "$run"
"$root/stubs/server.sh"
for s in A B; do
  [ -e "$run/scan$s" ] && pgrep -f "link=$run/scan$s" >/dev/null && continue
  socat "pty,raw,echo=0,link=$run/ttyScan$s" "pty,raw,echo=0,link=$run/scan$s" &
done
sleep 0.5
cd "$run" && exec "$root/stubs/desktop.sh" java -Djava.library.path="$root/target/natives" \
  -Dgnu.io.rxtx.SerialPorts="$run/ttyScanA:$run/ttyScanB" -jar "$root/001_invoice/target/001_invoice-1.0.0.jar"
