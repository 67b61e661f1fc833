#!/bin/sh
# Called by Maven (generate-sources) from the project folder, after the AARs were copied to
# target/aar. Unpacks each AAR, puts its classes on the class path (target/classes) and compiles
# src/main/res with every AAR's res/ using Debian's aapt against the API-29 framework-res.apk:
# R.java for the app and for each AAR's package, and target/resources.ap_, which Robolectric loads
# (src/test/resources/com/android/tools/test_config.properties names it).
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
fi
RES="-S src/main/res" PKGS=""
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the <id name=".."/> tag of newer AARs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $d/res"
  fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p target/generated-sources/r target/tmp
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -J target/generated-sources/r --extra-packages "${PKGS#:}" -F target/resources.ap_
