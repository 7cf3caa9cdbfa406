#!/usr/bin/env bash
# Puts the support library's AAR classes on the class paths and makes R with Debian's aapt:
# every compile-scope AAR's classes go to target/classes, test-scope ones to target/test-classes,
# and one aapt run over the app's res and the AARs' res writes R for the app and each library.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target="$root/target"
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for scope_dir in "$target"/aars/*/; do
  scope=$(basename "$scope_dir")
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ "$scope" = test ]; then classes="$target/test-classes"; else classes="$target/classes"; fi
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
