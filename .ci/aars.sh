#!/usr/bin/env bash
# Build step (generate-sources): unpacks the aars that Maven copied into target/aars, puts their
# classes on the class paths and runs Debian's aapt once, making R for the app and for each library
# that reads its own R, and the resource apk that Robolectric loads.
set -euo pipefail
pkg="$1"
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
t=target
rm -rf "$t/classes" "$t/test-classes" "$t/aars/unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/tmp"
res=(); extra=()
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    d="$t/aars/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$scope" = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
packages=$(printf '%s\n' "${extra[@]}" | sort -u | grep -vx "$pkg" | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/betanalyser.ap_" --extra-packages "$packages"
