#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with aapt2, makes R classes and the resource apk for Robolectric.
set -euo pipefail
T=$1; FW=$2; B=$(cd "$(dirname "$0")" && pwd)
rm -rf "$T/flat" "$T/generated-sources/r"; mkdir -p "$T/flat" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes"
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" || true; }
done
R=(); PK=app:app.inline
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  n=$(basename "$d"); aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; R+=(-R "$T/flat/$n.zip")
  PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt2 compile --dir "$B/src/main/res" -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.apk" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" --java "$T/generated-sources/r" \
  --stable-ids "$B/stable-ids.txt" --auto-add-overlay --extra-packages "$PK" "${R[@]}" "$T/flat/app.zip"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.calbedex.android_sdk\n' \
  "$T/resources.apk" "$B/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
