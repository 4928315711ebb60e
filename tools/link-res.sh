#!/usr/bin/env bash
# Unpacks the AndroidX AARs (their classes onto the class paths) and links the app's resources
# with theirs through aapt: R sources for every package and the resource APK Robolectric loads.
# Usage: tools/link-res.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1
framework=$2
unpacked=$build/aar-unpacked
rm -rf "$unpacked" "$build/generated-sources/r"
mkdir -p "$unpacked" "$build/classes" "$build/test-classes" "$build/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for scope in main test; do
  out=$build/classes
  [ $scope = test ] && out=$build/test-classes
  for aar in "$build"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit code 11: the jar has no META-INF to leave out
      [ -e "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 takes ids in values only as <item type="id" .../>
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay "${extra[@]}" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"
