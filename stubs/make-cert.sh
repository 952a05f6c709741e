#!/bin/sh
# Makes the posApps-service stand-in's own TLS certificate (for backend.example and vendor.example) at run time:
# DIR/service.p12 (its key), DIR/truststore.p12 (the certificate, for -Djavax.net.ssl.trustStore), DIR/store.pass (both passwords).
# Usage: stubs/make-cert.sh DIR
set -e
mkdir -p "$1"
head -c 18 /dev/urandom | base64 | tr -d '/+' > "$1/store.pass"
pass=$(cat "$1/store.pass")
rm -f "$1/service.p12" "$1/truststore.p12"
keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 30 -dname CN=backend.example \
    -ext SAN=dns:backend.example,dns:vendor.example -storetype PKCS12 -keystore "$1/service.p12" -storepass "$pass"
keytool -exportcert -alias service -keystore "$1/service.p12" -storepass "$pass" -file "$1/service.crt"
keytool -importcert -noprompt -alias service -file "$1/service.crt" -storetype PKCS12 -keystore "$1/truststore.p12" -storepass "$pass"
