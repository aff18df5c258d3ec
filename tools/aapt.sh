#!/usr/bin/env bash
# Generates soltalio.organizer.R, every AndroidX library's R and the resource APK that
# Robolectric loads, from src/main/res and the resources of the AARs in target/aar-files.
# Also puts each AAR's classes.jar on the class path (target/classes, target/test-classes).
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
gen=target/generated-sources/aapt
rm -rf "$gen" "$aars" target/aar-res && mkdir -p "$gen" "$aars" target/aar-res target/classes target/test-classes
for aar in target/aar-files/*.aar; do
  unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
done
res_args=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/classes.jar" ]; then
    # androidx.test:monitor is Robolectric's; it belongs on the test class path only
    case "$name" in monitor*|espresso*) dest=target/test-classes ;; *) dest=target/classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$dest"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "target/aar-res/$name"
    # aapt 1 rejects <id name="x"/> in values
    find "target/aar-res/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "target/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'soltalio.organizer' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/organizer.ap_ --extra-packages "$extra"
