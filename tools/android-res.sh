#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. $1 = target dir, $2 = app package.
# Needs Debian packages aapt + android-framework-res, and unzip.
set -euo pipefail
T="$1"; APP_PKG="$2"; BASE="$(cd "$T/.." && pwd)"
AAR="$T/aar"; OUT="$T/android"; GEN="$T/generated-sources/r"
FRAMEWORK="${3:-/usr/share/android-framework-res/framework-res.apk}"
mkdir -p "$T/classes" "$OUT/assets" "$GEN" "$T/test-classes/com/android/tools"

# 0) unzip each copied AAR once into target/aar/<file-name>/
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$AAR/$n" ] || { mkdir -p "$AAR/$n"; unzip -qo "$f" -d "$AAR/$n"; }
done

# 1) every AAR's classes.jar (+ libs/*.jar) -> target/classes (on compile and test class path)
pkgs=(); resargs=()
for d in "$AAR"/*/; do
  d="${d%/}"
  stamp="$d/.classes-extracted"
  if [ ! -f "$stamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" 2>/dev/null -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class' -d "$T/classes"
    done
    touch "$stamp"
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
  fi
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    if [ ! -f "$d/.res-patched" ]; then
      { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"[[:space:]]*></id>#<item name="\1" type="id"/>#g'
      { grep -rlZ 'android:lStar' "$d/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E '/<attr name="android:lStar"[^>]*\/>/d'
      touch "$d/.res-patched"
    fi
    resargs+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# 2) aapt: resources.ap_ + R.java for the app package and every library package
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${resargs[@]}" \
  -A "$OUT/assets" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"
set +x
# keep the hand-written app R.java if there is one
app_r="$GEN/${APP_PKG//.//}/R.java"
if [ -f "$BASE/src/main/java/${APP_PKG//.//}/R.java" ]; then mv "$app_r" "$OUT/R.app-generated.java.txt"; fi

# 3) Robolectric binary-resources config on the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
P
