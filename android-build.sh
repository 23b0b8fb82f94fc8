#!/usr/bin/env bash
# Maven runs this at generate-sources. It unpacks the AARs that dependency:copy-dependencies put in target/aars,
# puts their classes on the class paths (test-only AARs on the test one), has Debian's aapt make R.java and the
# resource apk from the app's res and the AARs' res, and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar
res=() pkgs=()
for aar in $(find $T/aars -name '*.aar' | sort); do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case "$aar" in */androidx/test/*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && mkdir -p $dest && unzip -qo "$j" -d $dest -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
