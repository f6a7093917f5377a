#!/bin/bash
# Android resource + AAR step for a Maven build without the Android SDK.
# aapt (1), not aapt2: old AARs (SweetAlert 1.3) have styleable indexes inlined in declaration order;
# aapt2 sorts styleables by attr id and breaks them. aapt 1 needs three rewrites of aapt2-era library res (below).
# usage: android-res.sh <project basedir> <project build dir>
# Needs: unzip, Debian's aapt and android-framework-res (apt-get install aapt android-framework-res unzip).
# Input:  <build>/aar/*.aar       compile/runtime AARs (maven-dependency-plugin copy-dependencies, includeTypes=aar)
#         <build>/aar-test/*.aar  test-only AARs
# Output: <build>/aars/<name>/         each AAR unpacked (library res patched for aapt 1)
#         <build>/classes/             classes.jar and libs/*.jar of every compile/runtime AAR unpacked here
#         <build>/test-classes/        classes.jar of every test-only AAR unpacked here
#         <build>/generated-sources/r  R.java for the app package and for each library package whose code uses its R
#         <build>/resources.ap_        resource apk (resources.arsc + compiled xml) for Robolectric
#         <build>/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# unpack a jar's classes (not its META-INF) into a directory, quiet unless unzip fails
unjar() {
  local out rc=0
  out=$(unzip -qq -o "$1" -x 'META-INF/*' -d "$2" 2>&1) || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "$out" >&2; return $rc; }
}

rm -rf "$T/aars" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/robolectric/com/android/tools"

S=(-S "$APP_RES")   # aapt 1: with several -S the first definition of a name wins, so the app's res/ goes first
PKGS=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aars/$n
  mkdir -p "$d"; unzip -qq -o "$a" -d "$d"
  # classes: straight into target/classes, which is on javac's and surefire's class path
  if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$T/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$T/classes"; fi; done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know aapt 2 syntax: <id name=".."/>, format= on android: attrs, forward @id/ refs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  # an R class for the library package only where its code refers to it
  uses=0
  if [ -f "$d/classes.jar" ]; then uses=$(unzip -p "$d/classes.jar" | grep -a -c "${pkg//.//}/R\\$" || true); fi
  if [ "$uses" -gt 0 ]; then PKGS+=("$pkg"); fi
done

EXTRA=()
if [ -d "$BASE/src/main/assets" ]; then EXTRA+=(-A "$BASE/src/main/assets"); fi
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA+=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
rc=0
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${S[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" "${EXTRA[@]}" > "$T/aapt.log" 2>&1 || rc=$?
grep -v '^nothing matches overlay file' "$T/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "aapt failed ($rc)" >&2; exit $rc; }

# test-only AARs (Robolectric's androidx.test:monitor, espresso-idling-resource): classes only, into target/test-classes
mkdir -p "$T/test-classes"
for a in "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  j=$T/aar-test/$(basename "$a" .aar).classes.jar
  unzip -p "$a" classes.jar > "$j"
  unjar "$j" "$T/test-classes"
done

APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: ${#S[@]} res dirs, R for $APP_PKG + ${#PKGS[@]} library packages"
