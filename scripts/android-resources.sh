#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unzips the classes
# of each AAR that maven-dependency-plugin copied into target/aars (main ones into target/classes,
# test-only ones into target/test-classes; AndroidX first, the old support library after, without
# overwriting), then links src/main/res with every library's res by Debian's aapt into R.java and
# a resources apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

res_args=()
packages=()
unpack() { # $1 aar, $2 class output folder
    local dir="$T/aar-x/$(basename "$1" .aar)"
    [ -d "$dir" ] && return 0
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -n "$jar" -d "$2"
    done
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    # support-compat repeats attributes of androidx.core; every name of its R is in core's too.
    if [ -d "$dir/res" ] && [ "$pkg" != android.support.compat ]; then
        # aapt 1 takes no <id name="x"/> inside <resources>.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        res_args+=(-S "$dir/res")
    fi
}
# Sorted by path, androidx/ comes before com/android/support/.
ordered() { find "$1" -name '*.aar' | sort; }

for aar in $(ordered "$T/aars/main"); do unpack "$aar" "$T/classes"; done
for aar in $(ordered "$T/aars/test"); do unpack "$aar" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.syvivia.onsite
EOF
