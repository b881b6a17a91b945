#!/bin/sh
# Stand-in for the app's update server (not part of the app): serves this folder's update
# documents on this machine, e.g. http://localhost:8765/update.json (versionCode 6).
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "$(dirname "$0")"
