#!/usr/bin/env bash
# Starts the stand-in Yahoo servers (YahooStub.java) on this machine: YMSG on 127.0.0.1:5050 and the
# HTTPS sign-in on 127.0.0.1:443. Makes, on first use, the login.yahoo.com certificate in stubs/work/
# (stub.jks for the server, trust.jks for the emulator's -Djavax.net.ssl.trustStore).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir/work"
if [ ! -f "$dir/work/trust.jks" ]; then
    keytool -genkeypair -alias login -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.yahoo.com \
        -ext SAN=dns:login.yahoo.com -storetype JKS -keystore "$dir/work/stub.jks" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias login -keystore "$dir/work/stub.jks" -storepass changeit -file "$dir/work/stub.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias login -file "$dir/work/stub.crt" -storetype JKS -keystore "$dir/work/trust.jks" \
        -storepass changeit >/dev/null 2>&1
fi
exec java "$dir/YahooStub.java" "$dir"
