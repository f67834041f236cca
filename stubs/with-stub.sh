#!/usr/bin/env bash
# STAND-IN starter: starts the stand-in for the store's servers (stubs/StoreStub.java) on
# 127.0.0.1, with a TLS certificate made here by keytool, runs the given command with the JVM
# settings that point the app's HTTP(S) at it and trust that certificate, then stops it.
# Usage: bash stubs/with-stub.sh mvn -B test
set -e
cd "$(dirname "$0")/.."
RUN=stubs/.run
PORT=${STUB_PORT:-18080}
PASS=changeit
mkdir -p "$RUN"
if [ ! -f "$RUN/trust.p12" ]; then
  rm -f "$RUN/stub.p12"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=store.example \
    -ext SAN=dns:store.example,dns:shop.example,dns:account.example,dns:mall.renvifen.net,dns:stub.test \
    -keystore "$RUN/stub.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS 2>/dev/null
  keytool -exportcert -alias stub -keystore "$RUN/stub.p12" -storepass $PASS -file "$RUN/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$RUN/stub.cer" -keystore "$RUN/trust.p12" \
    -storetype PKCS12 -storepass $PASS 2>/dev/null
fi
java stubs/StoreStub.java "$PORT" "$RUN/stub.p12" $PASS > "$RUN/stub.log" 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
for i in $(seq 120); do
  (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
  kill -0 $STUB 2>/dev/null || { cat "$RUN/stub.log"; exit 1; }
  sleep 0.5
done
# Maven keeps its own connections; only the tests' JVM (surefire's argLine) goes through the stand-in.
"$@" "-Dstub.jvm=-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$PORT \
-Djavax.net.ssl.trustStore=$PWD/$RUN/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
