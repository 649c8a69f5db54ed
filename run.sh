#!/usr/bin/env bash
# Starts PocketNET in MicroEmulator, with the PocketNET server stand-in on
# 127.0.0.1 (started here unless it already runs; it stays up so that a
# restarted phone finds its accounts). The client reaches it through the JVM's
# HTTP proxy setting, so no request leaves this machine.
set -e
cd "$(dirname "$0")"
PORT=${POCKETNET_PORT:-8765}
mvn -q package -DskipTests
CP="target/classes:$(cat target/classpath.txt)"
if ! (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
    nohup java -cp "$CP" -Dpocketnet.port="$PORT" standin.PocketNetServer > target/server.log 2>&1 &
    sleep 1
fi
exec java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dhttp.nonProxyHosts= "$@" \
    org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad PocketNET.jad ru.bravotra.processor.ProcessorMIDlet
