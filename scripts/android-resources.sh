#!/usr/bin/env bash
# Build step for Maven (pom.xml): unzips each AAR's classes into target/classes, makes R.java and the resource
# package with Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1 framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r classes=$target/classes
mkdir -p "$gen" "$classes" "$target/aar" "$target/assets" "$target/test-classes/com/android/tools"
res=(-S "$top/src/main/res") packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$classes" -x "META-INF/*"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes" -x "META-INF/*"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" "${res[@]}" \
  -M "$top/src/main/AndroidManifest.xml" -I "$framework" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=ie.valvovo.mobile
CONF
