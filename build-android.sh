#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs, generates R and the binary resources with Debian's aapt, and compiles the JNI stand-ins.
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1
out=$2
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/r" "$out/native"

res_args=() packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  # unzip says 11 for a jar that holds nothing outside META-INF (support-v4 only gathers its parts)
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]; }
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; done
  package=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # the old support library's resources define the same attrs as androidx.core's, which aapt refuses
  case $package in android.support.*|android.arch.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$package")
  fi
done

extra=com.fensavia.remotesettinguilib
for p in "${packages[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zaldefen.gocamhd.uilib
PROPS

for c in stubs/jni/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/native/lib$(basename "$c" .c).so" "$c" \
    $(pkg-config --cflags --libs libavcodec libswscale libavutil)
done
