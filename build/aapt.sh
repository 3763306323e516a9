#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources) as: aapt.sh <basedir> <target dir>
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar (target/aar-test for androidx.test)
#     and extracts its classes.jar (+ libs/*.jar) into target/classes (target/test-classes)
#  2. runs Debian's aapt over src/main/res + every AAR's res/: R.java for the app package and, through
#     --extra-packages, for each AAR's package, into the compiled source tree; target/resources.ap_ for Robolectric
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
unpack() {   # $1 = dir with *.aar, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    stamp="$TARGET/aar-stamps/$(basename "$2")/$(basename "$d")"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ] || [ ! -e "$stamp" ]; then
      rm -rf "$d"; unzip -q -o "$aar" -d "$d"
      # AARs are made for aapt2; make their res/ acceptable to Debian's aapt (v1):
      #  values: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs in <declare-styleable>
      #  other XML: forward references @id/x -> @+id/x
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
          -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
      fi
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
      done
      # gpuimage-library: its renderer (GPUImage, GPUImageRenderer, GPUImageFilter, GPUImageTwoInputFilter,
      # GPUImageSharpenFilter, GPUImageOverlayBlendFilter, PixelBuffer) is replaced by the stand-ins in stubs/;
      # GPUImageView, unused, goes with it
      if [ "$(basename "$d")" = gpuimage-library ]; then
        (cd "$2/jp/co/cyberagent/android/gpuimage" && rm -f GPUImage.class 'GPUImage$'*.class \
          GPUImageRenderer.class 'GPUImageRenderer$'*.class GPUImageFilter.class 'GPUImageFilter$'*.class \
          GPUImageTwoInputFilter.class 'GPUImageTwoInputFilter$'*.class GPUImageSharpenFilter.class \
          GPUImageOverlayBlendFilter.class PixelBuffer.class GPUImageView.class 'GPUImageView$'*.class)
      fi
      mkdir -p "$(dirname "$stamp")"; touch "$stamp"   # done; skip next time (keeps no-op builds no-op)
    fi
  done
}
unpack "$TARGET/aar" "$TARGET/classes"
unpack "$TARGET/aar-test" "$TARGET/test-classes"

args=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")   # the app's assets (local pages, packs) ship in the apk
pkgs=(com.torvirex.camlycore com.caverock.androidsvg)   # R of the camlycore module, whose resources live in the app's res/, and of AndroidSVG, whose jar holds no R
for d in "$TARGET"/aar/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$TARGET/r-java"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$TARGET/r-java" -F "$TARGET/resources.ap_"
# BuildConfig of the app package, as the Android build generates it (crash reports name the app's build)
mkdir -p "$TARGET/r-java/com/torvirex/Camly"
cat > "$TARGET/r-java/com/torvirex/Camly/BuildConfig.java" <<JAVA
package com.torvirex.Camly;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvirex.Camly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
}
JAVA
# copy only changed R.java and BuildConfig.java files into the compiled tree, so an unchanged build stays incremental
(cd "$TARGET/r-java" && find . -name R.java -o -name BuildConfig.java) | while read -r f; do
  if ! cmp -s "$TARGET/r-java/$f" "$TARGET/src-main/$f"; then
    mkdir -p "$(dirname "$TARGET/src-main/$f")"; cp "$TARGET/r-java/$f" "$TARGET/src-main/$f"
  fi
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
PROPS
