#!/usr/bin/env bash
# Run by Maven (generate-sources) after it has copied the AARs to target/aars: their classes go to
# target/classes, and Debian's aapt links their resources with src/main/AndroidManifest.xml into
# target/resources.apk and R classes, which Robolectric finds through test_config.properties.
set -euo pipefail
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/aapt $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt -F $t/resources.apk
# src/main/java holds the plugin's own Manifest class.
find $t/generated-sources/aapt -name Manifest.java -delete
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=net.quamefen.clashgo
END
