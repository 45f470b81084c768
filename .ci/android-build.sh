#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AAR dependencies (classes onto the class
# paths, res for aapt), makes R and the resource APK with Debian's aapt, and tells
# Robolectric where they are. Called by the pom with the build directory.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/aar-test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S "$B/src/main/res"); pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-unpacked/$(basename "$a" .aar)"
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  out="$T/classes"
  case "$(basename "$a")" in monitor-*|espresso-*) out="$T/aar-test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  case "$out" in *aar-test-classes) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$B/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$T/aar-test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galverio.tut.app
P
