#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path and has no
# Android tooling, so this:
#  1. unpacks each AAR that dependency:copy-dependencies left in target/aars, and its classes
#     (classes.jar, libs/*.jar) into target/classes;
#  2. runs Debian's aapt once over our res and every AAR's res, giving target/resources.ap_
#     (read by Robolectric) and the libraries' R classes; our own R.java stays as written;
#  3. runs Debian's aidl over src/main/aidl.
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
AIDL_OUT=$T/generated-sources/aidl
rm -rf "$T/aar" "$GEN" "$AIDL_OUT"
mkdir -p "$T/aar" "$T/classes" "$GEN" "$AIDL_OUT"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows <item type="id" name="x"/> but not aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -J "$GEN" "${extra[@]}" -F "$T/resources.ap_"
# The project's own R.java (src/main/java) keeps its values; public.xml pins res/ to them.
rm -f "$GEN/com/elmevel/ai/R.java"

find src/main/aidl -name '*.aidl' | while read -r f; do
    if grep -qE '^\s*(oneway\s+)?interface' "$f"; then aidl -Isrc/main/aidl -o"$AIDL_OUT" "$f"; fi
done
