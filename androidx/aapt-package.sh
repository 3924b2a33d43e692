#!/bin/sh
# aapt (v1) packaging of app res + every AAR's res; R.java for the app package and each library package.
set -eu
# (pipefail is not POSIX sh; aapt status is checked via the R.java count below)
BASE="$1"; AARS="$2"; AARRES="$3"; GEN="$4"; APK="$5"; FW="$6"
rm -rf "$AARRES" "$GEN" "$APK"; mkdir -p "$AARRES" "$GEN" "$(dirname "$APK")"
SARGS=""; PKGS=""; N=0
for aar in "$AARS"/*.aar; do
  d="$AARRES/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$d" 2>/dev/null || true
  N=$((N+1))
  # aapt v1 does not know the aapt2 shorthand <id name="x"/>; rewrite to <item type="id" name="x"/>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  [ -d "$d/res" ] && SARGS="$SARGS -S $d/res"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
    [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
  fi
done
# framework-res.apk is API 29; AndroidX res also use newer framework attrs (android:lStar, API 31).
# Add them from a stub 'android' package (-x => package id 0x01) carrying their real ids.
STUB="$(dirname "$APK")/android-stub.apk"
aapt package -f -x -M "$BASE/androidx/aapt-stub/AndroidManifest.xml" -S "$BASE/androidx/aapt-stub/res" -F "$STUB"
echo "aapt: $N AARs, $(echo $SARGS | wc -w | awk '{print $1/2}') with res/; extra packages: $PKGS"
aapt package -f --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $SARGS \
  -A "$BASE/src/main/assets" \
  -I "$FW" -I "$STUB" \
  --extra-packages "$PKGS" \
  -F "$APK" -m -J "$GEN" 2>&1 | grep -v "entry index(1607) is beyond\|entry count inconsistent" || true
echo "aapt: wrote $APK and $(find "$GEN" -name R.java | wc -l) R.java files"
[ -f "$APK" ] && [ "$(find "$GEN" -name R.java | wc -l)" -gt 1 ] || { echo "aapt failed"; exit 1; }
# com.mellaria.R is committed with its ids (res/values/public.xml pins them): compile that one, not aapt's
rm -f "$GEN/com/mellaria/R.java"
