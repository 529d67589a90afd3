#!/usr/bin/env bash
# Starts Debian's prosody with stubs/prosody/prosody.cfg.lua unless something already listens on
# 127.0.0.1:5222; waits until it does.
set -euo pipefail
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
up && exit 0
mkdir -p /tmp/prosody-j011
prosody --config "$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua" -D
for _ in $(seq 50); do up && exit 0; sleep 0.2; done
echo "prosody did not start, see /tmp/prosody-j011/prosody.log" >&2
exit 1
