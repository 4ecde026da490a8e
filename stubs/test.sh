#!/usr/bin/env bash
# The README's test command: starts the stub server (stubs/server), waits until it is ready,
# runs all the app's tests with Maven, then stops the server.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B -q -f stubs/server/pom.xml compile || exit 1
mvn -B -q -f stubs/server/pom.xml exec:java > target/stub-server.log 2>&1 &
server=$!
for i in $(seq 1 180); do
  grep -q "stub server ready" target/stub-server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/stub-server.log; exit 1; }
  sleep 1
done
mvn -B test "$@"
rc=$?
kill $server 2>/dev/null
wait $server 2>/dev/null
exit $rc
