#!/bin/bash
# Builds the MIDlet suite (target/game.jar), starts the game-server stand-in on 127.0.0.1:8080 and
# runs the MIDlet in MicroEmulator's window, under Xvfb when there is no display. game.jad carries the
# settings (Server-URL, Proxy-Host).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/game.jar:$(cat target/cp.txt)
java -cp "$CP" stubserver.GameServer 8080 &
trap 'kill $!' EXIT
RUN=()
if [ -z "${DISPLAY:-}" ]; then RUN=(xvfb-run -a -s "-screen 0 800x600x24"); fi
"${RUN[@]}" java -cp "$CP" org.microemu.app.Main --appclassloader system --propertiesjad game.jad pip.iTimesMIDlet
