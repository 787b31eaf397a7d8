#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path, res into aapt), runs Debian's aapt for R and the
# resource APK that Robolectric loads, and builds the native stand-ins of stubs/native.
set -e
out=$1; packages=$2; base=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
  # the support library's own res clash with AndroidX core's; none of its classes in use reads them
  [[ -d "$dir/res" && $(basename "$dir") != com.android.support.* ]] && res+=(-S "$dir/res")
  # an AAR's assets go into the APK as on a device (e.g. pdfbox-android's fonts and cmaps)
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
mkdir -p "$out/generated-sources/aapt" "$out/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$out/generated-sources/aapt" -F "$out/resources.ap_" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.android.isale
PROPS
mkdir -p "$out/native"
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$lib.so" "$c"
done
