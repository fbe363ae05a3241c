#!/bin/sh
# Build step run by Maven (antrun) before compiling: puts the AARs' classes into target/classes,
# builds the resources apk that Robolectric loads and the libraries' R classes with Debian's aapt,
# and makes the price stand-in's key and the truststore that trusts it (keytool).
set -e
cd target
rm -rf aarx gen && mkdir -p aarx gen classes
res=""; pkgs=""
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../$a")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -A ../src/main/assets -m -J gen -F resources.ap_
rm gen/org/calnotec/app/R.java
javac -nowarn -d classes $(find gen -name R.java)
rm -f stand-in*.p12 stand-in.cer
keytool -genkeypair -keystore stand-in.p12 -storepass stand-in -alias stand-in -keyalg RSA -validity 30 \
  -dname CN=libremonero.com -ext SAN=dns:libremonero.com,dns:api.coingecko.com 2>/dev/null
keytool -exportcert -keystore stand-in.p12 -storepass stand-in -alias stand-in -file stand-in.cer >/dev/null 2>&1
keytool -importcert -noprompt -keystore stand-in-trust.p12 -storepass stand-in -alias stand-in -file stand-in.cer >/dev/null 2>&1
