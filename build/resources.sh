#!/usr/bin/env bash
# Links the app's res/ with every AAR's res/ into one resource apk with Debian's aapt, writes the
# libraries' R classes to target/generated-sources/r (the app keeps its own R.java) and tells
# Robolectric where the apk and manifest are (com/android/tools/test_config.properties).
# Called by Maven (generate-resources) with the runtime class path as its argument.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
gen=$target/generated-sources/r
out=$target/robolectric
rm -rf "$aars" "$gen" && mkdir -p "$aars" "$gen" "$out/com/android/tools"
res_args=() packages=()
IFS=: read -ra entries <<< "$1"
for jar in "${entries[@]}"; do
    aar=${jar%.jar}.aar
    [ -f "$aar" ] || continue
    dir=$aars/$(basename "${jar%.jar}")
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -d "$dir/res" ] || continue
    # aapt 1 reads neither <id name=".."/> in values files nor android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$gen"
rm -f "$gen/info/fenvefen/prov/R.java"
cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=info.fenvefen.prov
PROPS
