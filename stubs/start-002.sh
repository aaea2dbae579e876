#!/usr/bin/env bash
# Starts 002 (微开票) as built by `mvn package`, with what it needs from stubs/: the server
# stand-in, the station's database (database.sh), the native folder, and a desktop with a tray
# (desktop.sh) where there is none. The program runs on the stations' time, GMT+8.
# config.ini and the POS order folders (orders/bak_yyyy-MM-dd) are kept in run/002.
root=$(cd "$(dirname "$0")/.." && pwd)
run="$root/run/002"
mkdir -p "$run/orders"
"$root/stubs/server.sh"
"$root/stubs/database.sh"
cd "$run" && exec "$root/stubs/desktop.sh" java -Djava.library.path="$root/target/natives" \
  -Duser.timezone=Asia/Shanghai -jar "$root/002_invoice/target/002_invoice-1.0.0.jar"
