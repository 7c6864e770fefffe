#!/usr/bin/env bash
# Starts the browser in MicroEmulator's window (the large 240-pixel-wide device) with the stand-in server of
# stubs/standin on 127.0.0.1:18080. Every HTTP request of the run goes to that server (http.proxyHost), so the run
# sends nothing off this machine. Needs a display (e.g. Xvfb :77 & export DISPLAY=:77).
set -euo pipefail
cd "$(dirname "$0")"
port=18080
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/standin/StandInServer.java $port &
server=$!
trap 'kill $server' EXIT
# the server compiles its source first: wait until its port answers, so the first activation finds it
until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do
  kill -0 $server || exit 1
  sleep 0.2
done
# MicroEmulator keeps its records and its JSR-75 file system (drives c: and e:) under user.home
mkdir -p "target/emu-home/.microemulator/filesystem/c:" "target/emu-home/.microemulator/filesystem/e:"
java -Duser.home="$PWD/target/emu-home" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad xbrowser.jad --device org/microemu/device/large/device.xml \
  com.pellanex.xbrowser.XBrowser
