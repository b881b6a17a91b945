#!/bin/bash
# Unpacks the androidx AARs that Maven copied: their classes go into the output folder, their res
# and manifests to aapt, which writes R for the app and for each library that has resources, and
# the resource apk that Robolectric loads. material3's R is committed, so aapt skips its package.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
res=() packages=()
for f in "$aars"/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ]; then
        unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x META-INF/MANIFEST.MF -d "$classes" 2>/dev/null || true
        # aapt reads ids only in their <item type="id"> form, and Debian's framework (API 29)
        # lacks the later android:lStar
        [ -d "$d/res/values" ] && sed -i -e 's|<id name=\("[^"]*"\)/>|<item name=\1 type="id"/>|' \
            -e '/<attr name="android:lStar"\/>/d' "$d"/res/values/*.xml
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
        [ "$p" != androidx.compose.material3 ] && packages+=("$p")
    fi
done
mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I "$framework" -J "$rdir" --extra-packages "$extra" -F "$apk"
