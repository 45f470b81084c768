#!/usr/bin/env bash
# Replacement server standing in for the app's unavailable REST API (for tests and runs): build and start it.
# Run from the repo root. Usage: stubs/server/run.sh [httpPort [httpsPort]]
#   (or env STUB_HTTP_PORT / STUB_HTTPS_PORT; defaults 80 and 443). Prints "stub server ready" once listening.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)"
cd "$ROOT"
OUT=target/stub-server
CLASSES="$OUT/classes"
KEYSTORE="$OUT/stubs.jks"
HOSTS=stubs/hosts
mkdir -p "$CLASSES"

# Libraries: the ones the build copied, else the local Maven repository.
CP=""
if [ -d target/stub-libs ] && ls target/stub-libs/*.jar >/dev/null 2>&1; then
    for j in target/stub-libs/*.jar; do CP="$CP${CP:+:}$j"; done
else
    M2="${M2_REPO:-${HOME:-/root}/.m2/repository}"
    CP="$M2/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar:$M2/org/cryptonode/jncryptor/jncryptor/1.2.0/jncryptor-1.2.0.jar"
fi

# Compile when a source is newer than the last build.
STAMP="$CLASSES/.built"
if [ ! -f "$STAMP" ] || [ -n "$(find stubs/server/src -name '*.java' -newer "$STAMP" | head -1)" ]; then
    rm -rf "$CLASSES" && mkdir -p "$CLASSES"
    javac -encoding UTF-8 -nowarn -d "$CLASSES" -cp "$CP" $(find stubs/server/src -name '*.java')
    touch "$STAMP"
fi

# Self-signed certificate naming every host of stubs/hosts (and 127.0.0.1); remade when the hosts file changes.
if [ ! -f "$KEYSTORE" ] || [ "$HOSTS" -nt "$KEYSTORE" ]; then
    SAN="$(grep -v '^[[:space:]]*#' "$HOSTS" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u \
        | sed 's/^/dns:/' | paste -sd, -),ip:127.0.0.1"
    TMP="$KEYSTORE.tmp.$$"
    rm -f "$TMP"
    keytool -genkeypair -noprompt -alias stub-server -keyalg RSA -keysize 2048 -validity 9000 \
        -dname "CN=www.service.example, OU=Stub server, O=TUT tests, C=ES" -ext "SAN=$SAN" \
        -storetype JKS -keystore "$TMP" -storepass changeit -keypass changeit >/dev/null 2>&1
    mv -f "$TMP" "$KEYSTORE"
fi

export STUB_KEYSTORE="${STUB_KEYSTORE:-$KEYSTORE}"
export STUB_DATA="${STUB_DATA:-stubs/server/data.json}"
exec java -cp "$CLASSES:$CP" tut.stub.StubServer "$@"
