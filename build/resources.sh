#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes, zips the bundled reference
# data into the assets, lets Debian's aapt make R and the resources apk, and points Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets $T/aar/res

# The app's AARs go where javac and the tests see them; test-only AARs to the tests alone.
res_args=()
packages=()
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$T/aar/app/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    unzip -qo "$aar" classes.jar -d "$T/aar/res/$name" 2>/dev/null && unzip -qo "$T/aar/res/$name/classes.jar" -d $dest
    if [ "$dest" = $T/classes ] && unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar/res/$name"
        res_args+=(-S "$T/aar/res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/res/$name/AndroidManifest.xml")")
    fi
done

# refdata_bundled.zip holds refdata.json at the bundled version.
rm -f $T/assets/refdata_bundled.zip
jar --create --no-manifest --file $T/assets/refdata_bundled.zip -C src/main/refdata refdata.json

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $T/assets \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --auto-add-overlay --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ch.solvitra.android
EOF
