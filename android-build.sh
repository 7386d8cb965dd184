#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path, and has Debian's aapt make R.java and the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# $1: a folder of AARs in repository layout; $2: where their classes go.
unpack() {
    [ -d "$1" ] || return 0
    find "$1" -name '*.aar' | sort | while read -r aar; do
        dir=target/aar/${aar#target/aars/}
        dir=${dir%.aar}
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack target/aars/main target/classes
unpack target/aars/test target/test-classes

res=(-S src/main/res)
while read -r dir; do res+=(-S "$dir"); done < <(find target/aar/main -mindepth 1 -type d -name res -prune | sort)
mkdir -p target/generated-sources/r target/aapt/assets
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.cardview:android.support.v7.recyclerview \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J target/generated-sources/r -F target/aapt/resources.ap_

config=target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/aapt/resources.ap_
android_merged_assets=$root/target/aapt/assets
android_custom_package=com.midevex.transparentphotoframes
PROPERTIES
