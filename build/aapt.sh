#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes and makes R.java for the app and the AARs with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aars; r=target/generated-sources/r
mkdir -p target/classes "$r"
res=(); packages=()
for aar in "$out"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
