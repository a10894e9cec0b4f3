#!/usr/bin/env bash
# Maven puts no AAR on the class path. This unpacks each AAR that the build copied to
# target/aars: its classes into target/classes, its resources beside the app's. aapt then
# merges them, makes R for the app and every library package, and links resources.ap_,
# the resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"
STAMP="$T/resources.ap_"
if [ -f "$STAMP" ] && [ -d "$GEN" ] && [ -z "$(find "$ROOT/src/main/res" "$ROOT/src/main/AndroidManifest.xml" "$T/aars" -newer "$STAMP" | head -1)" ]; then
  exit 0
fi
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/classes" "$T/aar" "$GEN"
res=(-S "$ROOT/src/main/res")
pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # attributes newer than the framework aapt links against (API 29) are dropped, and the
    # <id> tag that this aapt does not know is written as <item type="id">
    { grep -rlE 'android:lStar|<id ' "$d/res" || true; } | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' -e 's/<id name="([^"]*)"[^>]*>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res")
  fi
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'tr.com.ixbetia.sofor' | paste -sd: -)
# this aapt knows the framework of API 29, which has no "microphone" service type; Robolectric
# reads the manifest itself (test_config.properties), so aapt gets a copy without the types
sed -E 's/android:foregroundServiceType="[^"]*"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/aar/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/aar/AndroidManifest.xml" "${res[@]}" \
  -I "$FRAMEWORK" -F "$STAMP" -m -J "$GEN" --extra-packages "$extra"
# the app's R.java is given in src/main/java with ids pinned by res/values/public.xml
rm -f "$GEN/tr/com/ixbetia/sofor/R.java"
