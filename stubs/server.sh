#!/usr/bin/env bash
# Starts (start) or stops (stop) the stand-in for the publisher's web service, StubServer.java.
# start makes, once, a self-signed certificate naming the app's hosts, a trust store holding it and
# a hosts file mapping the hosts to 127.0.0.1, all in stubs/run/ (the test JVM is given the last
# two), then starts the server on 127.0.0.1:443 and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
hosts="mobileservice.obvario.org pubs.obvario.org mobileservice.journals.example pubs.journals.example mobileservice.publisher.example pubs.publisher.example"
mkdir -p run
if [ "${1:-start}" = stop ]; then
    [ -f run/server.pid ] && kill "$(cat run/server.pid)" 2>/dev/null || true
    rm -f run/server.pid
    exit 0
fi
if [ ! -f run/truststore.jks ]; then
    san=$(printf 'dns:%s,' $hosts)
    keytool -genkeypair -keystore run/keystore.jks -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=${san%,}" >/dev/null 2>&1
    keytool -exportcert -keystore run/keystore.jks -storepass changeit -alias stub -file run/stub.cer >/dev/null 2>&1
    keytool -importcert -noprompt -keystore run/truststore.jks -storepass changeit -alias stub -file run/stub.cer >/dev/null 2>&1
fi
echo "127.0.0.1 $hosts" > run/hosts
if [ -f run/server.pid ] && kill -0 "$(cat run/server.pid)" 2>/dev/null; then
    exit 0
fi
java StubServer.java . run > run/server.log 2>&1 &
echo $! > run/server.pid
for _ in $(seq 100); do
    grep -q "stub server on" run/server.log && exit 0
    sleep 0.2
done
cat run/server.log >&2
exit 1
