#!/usr/bin/env bash
# Starts the back end's stand-in and the chat server, then MicroEmulator running the wallet
# MIDlet pointed at them; the stand-ins stop when the emulator window closes.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p /tmp/w1-chat
CHAT_DATA=/tmp/w1-chat CHAT_PORT=5222 prosody --config stubs/prosody/prosody.cfg.lua &
CHAT=$!
java -cp "$CP" backend.WalletServer 8080 &
SERVER=$!
trap 'kill $SERVER $CHAT 2>/dev/null' EXIT
sleep 1
java -Dwallet.url=http://127.0.0.1:8080 -Dchat.host=127.0.0.1 ${JAVA_OPTS:-} -cp "$CP" \
  org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem main.W1Midlet
