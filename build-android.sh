#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target; rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  packages+=("$(sed -n '/package=/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # Android 10's aapt knows neither the <id name="x"/> shorthand nor attributes newer than API 29.
    grep -rlE '<id name=|lStar' "$d/res" | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g; /lStar/d' || true
    res+=(-S "$d/res")
  fi
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/classes/META-INF/MANIFEST.MF
if [ -d src/main/res ]; then res=(-S src/main/res "${res[@]}"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $T/gen -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selsavel.music
PROPS
