#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (target/classes),
# makes their resources acceptable to Debian's aapt 1, and makes R and the resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/classes $T/aapt $T/generated-sources/aapt $T/test-classes/com/android/tools

resdirs=()
packages=com.radaee.viewlib
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 knows no <id name="x"/> shorthand
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$dir/.done"
    fi
    # support-compat only lends its classes to SlidingUpPanelLayout; its resources are androidx.core's
    if [[ $name != support-compat-* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

# framework attributes newer than API 29 that AAR resources use, at their real ids
compat=$T/aapt/android-compat
if [ ! -f $compat.apk ]; then
    mkdir -p $compat/res/values
    cat > $compat/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
    cat > $compat/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M $compat/AndroidManifest.xml -S $compat/res -F $compat.apk
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
    -I $FW -I $compat.apk --extra-packages "$packages" \
    -J $T/generated-sources/aapt -F $T/aapt/resources.ap_ 2>&1 | { grep -v 'lStar\|0x01010647\|entry count inconsistent\|^$' || true; }
[ -f $T/aapt/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=de.welralia.lookup
PROPS
