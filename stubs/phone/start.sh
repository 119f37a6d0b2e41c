#!/usr/bin/env bash
# The start command: builds the app, starts the camera stand-in (stubs/camera/start.sh) in its own
# network namespace, then runs the app's launcher activity on the Robolectric phone (PhoneHost)
# for the given seconds, printing what the live screen shows. On x86_64 it also writes a PNG of the
# screen (Robolectric's native graphics has no arm64 library).
#   bash stubs/phone/start.sh [seconds] [camera password] [camera name]
set -euo pipefail
cd "$(dirname "$0")/../.."
seconds=${1:-20}
password=${2:-1234}
name=${3:-Garden}
mvn -q -B -DskipTests test
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
bash stubs/camera/start.sh --password "$password" --name "$name" --battery 80 --firmware V1.0 > target/camera.log 2>&1 &
camera=$!
trap 'kill $camera 2>/dev/null; pkill -f CameraStandIn.java 2>/dev/null || true' EXIT
sleep 2
graphics=() png=""
if [ "$(uname -m)" = x86_64 ]; then graphics=(-Drobolectric.graphicsMode=NATIVE); png=target/screen.png; fi
java -Drobolectric.usePreinstrumentedJars=false -Dcamera.host=10.213.7.2 \
  -Dorg.bytedeco.javacpp.cachedir=target/javacpp-cache "${graphics[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/monitor/classes.jar" \
  phone.PhoneHost "$seconds" "$password" "$png" 2>target/phone.log | grep '^phone:'
echo "camera stand-in log: target/camera.log"
