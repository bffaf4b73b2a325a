#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for here: unpacks the AARs that Maven copied
# to target/aar/{main,test} onto the class path, links the app's resources with theirs by Debian's
# aapt into target/resources.ap_ (what Robolectric loads), writes the libraries' R classes, and checks
# that aapt gave every resource the id that the app's own R.java holds.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/res"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res=()
packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then
            # Debian's aapt predates these libraries: it takes no <id name=>, and no android:lStar (API 31).
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
                -e 's/ android:lStar="[^"]*"//g' {} +
            res+=(-S "$dir/res")
        fi
    done
done

# The app's resources, with the fonts: copies of Debian's DejaVu under the names the app gives them.
cp -r "$base/src/main/res" "$target/res"
mkdir -p "$target/res/font"
fonts=/usr/share/fonts/truetype/dejavu
cp "$fonts/DejaVuSans-Bold.ttf" "$target/res/font/anton_regular.ttf"
cp "$fonts/DejaVuSans.ttf" "$target/res/font/plus_jakarta_sans_variable.ttf"
cp "$fonts/DejaVuSansMono.ttf" "$target/res/font/space_mono_regular.ttf"
cp "$fonts/DejaVuSansMono-Bold.ttf" "$target/res/font/space_mono_bold.ttf"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -0 ttf --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$target/res" "${res[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# R.java stays the app's R: aapt's copy must agree with it, and is not compiled.
app=$gen/io/github/calnozo/photopho/R.java
want=$(awk '/static final class/ {t=$5} /public static int/ {gsub(/;/, ""); print t, $4, $6}' \
    "$base/src/main/java/io/github/calnozo/photopho/R.java" | sort)
have=$(awk '/static final class/ {t=$5} /public static final int [A-Za-z0-9_]*=0x/ {split($5, a, "="); sub(/;/, "", a[2]); print t, a[1], a[2]}' \
    "$app" | while read -r t n h; do echo "$t $n $((h))"; done | sort)
missing=$(comm -23 <(echo "$want") <(echo "$have"))
if [ -n "$missing" ]; then
    echo "android.sh: these ids of R.java differ from the linked resources:" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$app"
