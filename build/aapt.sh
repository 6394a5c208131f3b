#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class folders, res for aapt) and makes R and the
# resource package with aapt. Called by the pom at generate-sources: aapt.sh <build dir> <framework-res.apk>
set -e
T=$1
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/tmp"
RES="-S src/main/res"
PKGS=
for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for f in "$T"/aar-files/$kind/*.aar; do
        [ -e "$f" ] || continue
        d=$T/aar/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
        done
        [ $kind = main ] || continue
        if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # the storage SDK's classes use no R of theirs: the project's own R for its package stays
        if [ -s "$d/R.txt" ] && [ "$p" != com.microsoft.azure.android ]; then PKGS="$PKGS:$p"; fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" $RES \
    --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/nowlogapp.ap_"
