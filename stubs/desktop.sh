#!/usr/bin/env bash
# Stand-in for a desktop with a system tray, where there is none: when DISPLAY is unset, it starts
# Xvfb on :99 with trayer as the tray (Debian's xvfb, trayer), then runs the given command there.
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb :99 -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
    for _ in $(seq 100); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.1; done
  fi
  if ! pgrep -x trayer >/dev/null; then
    trayer --edge top --align right --widthtype request --height 24 >/dev/null 2>&1 &
    sleep 1
  fi
fi
exec "$@"
