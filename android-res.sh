#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to $1/aars by Maven) and has Debian's aapt make R for
# the app and for each AAR, plus the resource package and test config that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
aars="$target/aars"; out="$target/aar-unpacked"; gen="$target/generated-sources/r"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.nortaza.saedqamedy
PROPS
