#!/usr/bin/env bash
# Makes the stand-in feed server's key pair (host name localhost) and a trust store holding
# its certificate, once, with the JDK's keytool. $1: the build directory (target).
set -euo pipefail
out=$1
keys=$out/feedserver-keystore.p12
trust=$out/feedserver-truststore.p12
[ -f "$keys" ] && [ -f "$trust" ] && exit 0
mkdir -p "$out"
rm -f "$keys" "$trust" "$out/feedserver.cer"
keytool -genkeypair -alias feedserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$keys" -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias feedserver -keystore "$keys" -storepass changeit -file "$out/feedserver.cer" >/dev/null
keytool -importcert -noprompt -alias feedserver -file "$out/feedserver.cer" \
  -storetype PKCS12 -keystore "$trust" -storepass changeit >/dev/null
