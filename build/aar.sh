#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt v1.
# $1: the build directory (target), $2: the framework resources to link against.
set -euo pipefail
out=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
app_id=com.pritadex.msg100.android.kna2

unpack() { # $1: folder of AARs, $2: class folder, $3: a folder whose AARs to leave out
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ] && continue
    dir=$out/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ] # 11: nothing to leave out
    done
  done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes" "$out/aars/main"

# Resources of the app first (the first -S wins), then each main AAR's.
args=(-S "$base/src/main/res")
packages=de.welrilin.dpamobil.gallery
for aar in "$out"/aars/main/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$packages" \
  --rename-manifest-package "$app_id" -F "$out/resources.ap_"

# The merged manifest that Robolectric reads: the application id as package, class names in full.
sed -e "s/\(android:[A-Za-z]*\)=\"\./\1=\"de.welrilin.dpamobil./g" \
    -e "s/package=\"de.welrilin.dpamobil\"/package=\"$app_id\"/" \
    "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
