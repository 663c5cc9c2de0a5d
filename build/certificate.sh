#!/usr/bin/env bash
# Makes the stand-in HTTPS server's key and certificate, valid for the host names of
# stubs/server/hosts, into $1 (target/stand-in): server.p12 for HttpServices, truststore.p12 for the
# app's side (the tests' javax.net.ssl.trustStore). Password of both: stand-in.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
hosts=stubs/server/hosts
if [ "$out/truststore.p12" -nt "$hosts" ]; then exit 0; fi
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.cer" "$out/truststore.p12"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
keytool() {
  "$jdk/bin/keytool" "$@" -storetype PKCS12 -storepass stand-in >"$out/keytool.log" 2>&1 || { cat "$out/keytool.log" >&2; return 1; }
}
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=$san" -keystore "$out/server.p12"
keytool -exportcert -alias stand-in -keystore "$out/server.p12" -file "$out/server.cer"
keytool -importcert -noprompt -alias stand-in -file "$out/server.cer" -keystore "$out/truststore.p12"
