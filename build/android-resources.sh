#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks every AAR, puts its classes on the class path
# (target/classes), and has Debian's aapt make R for the app, Capacitor and the libraries, and
# the resource package (target/resources.ap_) that Robolectric reads.
# $1: Capacitor's src/main folder.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/assets" "$target/generated-sources/r"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not take <id name=".."/> in values
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
  fi
done

cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -A "$target/assets" -I "$framework" --auto-add-overlay \
  --extra-packages "$packages" -F "$target/resources.ap_"

# Robolectric finds the resources through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$(pwd)/$target/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
