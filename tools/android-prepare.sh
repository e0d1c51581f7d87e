#!/bin/bash
# Android build steps for a plain-Maven build; run by exec-maven-plugin in generate-sources.
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. main AAR classes (classes.jar + libs/*.jar) -> target/classes, test-only AARs -> target/test-classes
#  3. aapt 1: app res + all AAR res -> R.java for the app and every AAR package, and target/resources.ap_
#  4. writes Robolectric's com/android/tools/test_config.properties (binary resources mode; Robolectric 4.18.1 reads
#     only android_merged_manifest, android_resource_apk, android_custom_package; assets go into the apk via aapt -A)
set -euo pipefail
BASE=$(cd "${1:-$(dirname "$0")/..}" && pwd)
T="$BASE/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install -y unzip" >&2; exit 1; }

X="$T/aar-x"; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
resdirs=(); pkgs=()
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$X/$name" ] && continue            # aar/test also holds the main AARs
    mkdir -p "$X/$name"; unzip -q -o "$aar" -d "$X/$name"
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    for j in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    done
    if [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ]; then resdirs+=("$X/$name/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -1)
    # only AARs whose R.txt lists symbols have classes that use an R class
    if [ -n "$pkg" ] && [ -s "$X/$name/R.txt" ]; then pkgs+=("$pkg=$X/$name/R.txt"); fi
  done
done
# aapt2-only syntax in AAR res (<id/>, fractions in <dimen>, duplicate styleable attrs, forward @id, values-v30+)
if [ ${#resdirs[@]} -gt 0 ]; then java "$BASE/tools/AarResFix.java" "${resdirs[@]}"; fi
S=(); [ -d "$BASE/src/main/res" ] && S+=(-S "$BASE/src/main/res")   # app first: first -S wins
for r in "${resdirs[@]}"; do S+=(-S "$r"); done
A=(); [ -d "$BASE/src/main/assets" ] && A+=(-A "$BASE/src/main/assets")
GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --output-text-symbols "$T" \
  -M "$MANIFEST" "${S[@]}" "${A[@]}" -I "$FW" --extra-packages com.jalnotia.library -J "$GEN" -F "$T/resources.ap_"
# R.java per library package with just its own R.txt symbols (final ids); far less to compile than --extra-packages
if [ ${#pkgs[@]} -gt 0 ]; then java "$BASE/tools/RGen.java" "$T/R.txt" "$GEN" "${pkgs[@]}"; fi
mkdir -p "$T/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)"
} > "$T/test-classes/com/android/tools/test_config.properties"
echo "android-prepare: ${#resdirs[@]} AAR res dirs, R.java for app + ${#pkgs[@]} library packages"
