#!/usr/bin/env bash
# Starts the stub server, then the app: LoginActivity launched from the manifest under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
java stubs/server/StubServer.java "$port" &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn test -Dtest=StartTest -Drentetro.server="http://127.0.0.1:$port"
