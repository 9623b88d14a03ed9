#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies' classes into
# target/classes, compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and writes their R classes to
# target/generated-sources/r. The app's own R and androidx.fragment's R are committed, so their
# generated copies are dropped; res/values/public.xml keeps their ids.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
unpacked=$target/aar
generated=$target/generated-sources/r
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes"

res_dirs=()
packages=()
for aar in "$aars"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 does not take <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# core 1.7+ uses android:lStar (API 31), which the API 29 framework-res does not declare.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/lstar.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" -I "$lstar/lstar.apk" \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$target/resources.ap_"

rm -f "$generated/com/example/insert_sql_location/R.java" "$generated/androidx/fragment/R.java"
