#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR dependency's classes into target/classes,
# makes R.java and target/resources.ap_ with Debian's aapt, and makes the stand-in backend's keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar-files/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $t/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $t/classes; done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay "${res[@]}" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The stand-in backend's certificate, trusted by the test JVM (surefire's argLine); no key is committed.
[ -f $t/stub-backend.p12 ] || keytool -genkeypair -alias acme -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=*.acme.example" -ext "SAN=dns:*.acme.example,dns:acme.example" \
  -keystore $t/stub-backend.p12 -storetype PKCS12 -storepass stub-backend -keypass stub-backend
