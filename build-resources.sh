#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar, puts their classes on the class path
# (androidx.test's into test-classes), merges their assets and runs aapt over the app's and their
# resources: R classes for every package, and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
merged=$target/merged-assets
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$merged" "$gen"

res_dirs=()
packages=()
for aar in $(ls "$aars"/*.aar | sort); do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    case $name in monitor|espresso-idling-resource) classes=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = "$target/test-classes" ] && continue
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$merged/"
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -A "$merged" \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dordatra.zeexor.beaconwizard
PROPS
