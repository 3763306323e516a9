#!/bin/bash
# The start command: builds the app, starts the server stand-in (stubs/localserver) and, under Robolectric, the
# manifest's launcher activity through BaseApplication; writes the home screen as a PNG and, given an image file,
# the editor with that image opened through the gallery button. Usage: build/start.sh [image-file] (shots: target/shots
# or $CAMLY_SHOTS). The PNG paths are printed.
set -e
cd "$(dirname "$0")/.."
image=""
if [ -n "$1" ]; then image="$(realpath "$1")"; fi
shots="$(realpath -m "${CAMLY_SHOTS:-target/shots}")"
MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g -Xss4m}" mvn -B -q test -Dtest=StartApp -Dcamly.image="$image" -Dcamly.shots="$shots"
