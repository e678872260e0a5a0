#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied into target/aar-files on the class path,
# and links src/main/res with each AAR's res/ through Debian's aapt into the R classes
# (app package and every library package) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"
res_args=()
packages=()
for file in "$T"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  dir="$T/aar/$name"
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
  out="$T/classes"
  [[ "$name" = androidx.test.* ]] && out="$T/test-classes"   # test-only AARs, no resources
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$T/aar-res/$name"
    rm -rf "$res"; cp -r "$dir/res" "$res"
    # AAR resources are written for aapt2; three rewrites make them link with aapt.
    find "$res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr )format="[^"]*"\s+(name="android:[^"]*")/$1$2/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g' {} +
    find "$res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$res")
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.weldelio.eng.polarafieldservice
android_assets=$PWD/src/main/assets
PROPS
