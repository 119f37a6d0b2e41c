#!/usr/bin/env bash
# Camera stand-in, written for this project: a plain stand-in for the Wi-Fi camera (not a rebuilt
# device). As root, makes the network namespace evcam with a veth pair on 10.213.7.0/30 (this host
# 10.213.7.1 on evcam0, the camera 10.213.7.2 on evcam1), prints the camera's address and runs
# CameraStandIn.java inside it in the foreground, passing the arguments through:
#   stubs/camera/start.sh [--password P] [--name N] [--battery 0-103] [--firmware F] [--frames DIR] [--pcm FILE]
# The app reaches it with -Dcamera.host=10.213.7.2. Safe to run again: an older stand-in is killed
# and the namespace made afresh. Ctrl-C or kill ends it; `ip netns del evcam` removes the network.
set -euo pipefail
NS=evcam HOST_IF=evcam0 CAM_IF=evcam1 HOST_IP=10.213.7.1 CAM_IP=10.213.7.2
here=$(cd "$(dirname "$0")" && pwd)

if ip netns list | grep -qw "^$NS"; then
  pids=$(ip netns pids "$NS" || true)
  if [ -n "$pids" ]; then
    kill $pids 2>/dev/null || true
    for _ in $(seq 50); do
      [ -z "$(ip netns pids "$NS" 2>/dev/null)" ] && break
      sleep 0.1
    done
    pids=$(ip netns pids "$NS" 2>/dev/null || true)
    [ -z "$pids" ] || kill -9 $pids 2>/dev/null || true
  fi
  ip netns del "$NS"
fi
ip link del "$HOST_IF" 2>/dev/null || true

ip netns add "$NS"
ip link add "$HOST_IF" type veth peer name "$CAM_IF"
ip link set "$CAM_IF" netns "$NS"
ip addr add "$HOST_IP/30" dev "$HOST_IF"
ip link set "$HOST_IF" up
ip netns exec "$NS" ip addr add "$CAM_IP/30" dev "$CAM_IF"
ip netns exec "$NS" ip link set "$CAM_IF" up
ip netns exec "$NS" ip link set lo up

echo "camera $CAM_IP"
exec ip netns exec "$NS" java -Djava.awt.headless=true "$here/CameraStandIn.java" "$@"
