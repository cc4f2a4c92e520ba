#!/usr/bin/env bash
# Starts the built launcher here as a user would, with the stand-ins in place: Java 21 at
# runtime/java21, the stand-in server on 127.0.0.1, and the Java 8 stand-in at the end of PATH.
# Run from the project root after the build: bash stubs/start-launcher.sh
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/install-java21.sh
port="${LIMEUS_STUB_PORT:-8765}"
java stubs/StubServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 "$server" || exit 1
    sleep 0.3
done
# Main restarts itself on Java 21 without -D options; JAVA_TOOL_OPTIONS reaches the new JVM.
export JAVA_TOOL_OPTIONS="-Dlimeus.mirror=http://127.0.0.1:$port"
export PATH="$PATH:$PWD/stubs/java8/bin"
# The restarted launcher keeps this pipe open, so the server stops only when it exits.
java -jar target/limeus-launcher.jar "$@" | cat
