#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after copy-dependencies has put the AARs in target/aar:
# unpacks their classes into target/classes, makes and compiles every R with Debian's aapt from the
# app's and the AARs' resources, and points Robolectric at the resource APK that aapt writes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=() pkgs=()
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    [ -d "$d/res" ] || continue
    # aapt v1 reads none of these aapt2 forms: <id name=> in values, a format on an android: attr,
    # a forward @id/ reference in a layout.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find generated-sources/r -name '*.java')
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
