#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and builds the app's resources with aapt:
# R sources for javac, a resource package and test_config.properties for Robolectric.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out/classes"
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  -S "$aar/com.android.support.appcompat-v7/res" -S "$aar/com.android.support.support-compat/res" \
  -S "$aar/com.android.support.coordinatorlayout/res" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.ralretia.gd145
PROPS
