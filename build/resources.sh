#!/bin/bash
# Build step, run by Maven before compiling: puts each AAR's classes on the class path (test-scope
# AARs on the test class path), compiles the resources with Debian's aapt into R sources and the
# resources apk that Robolectric loads, and builds the empty native libraries that App loads.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/native $t/generated-sources/r
res=""; pkgs="cisco.ciscotype"
for f in $t/aars/all/*.aar; do
    n=$(basename "$f" .aar); d=$t/aar/$n
    unzip -qo "$f" -d "$d"
    out=$t/test-classes
    if [ -e "$t/aars/main/$n.aar" ]; then
        out=$t/classes
        [ -d "$d/res" ] && res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.apk
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
for lib in openconnect stoken; do
    gcc -shared -fPIC -o $t/native/lib$lib.so stubs/native/empty.c
done
