#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes into target/classes,
# resources for aapt), then runs aapt to make R for the app and each library, and resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
classes="$target/classes"
mkdir -p "$classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/x/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || true
        done
        touch "$dir/.done"
    fi
    # Only SearchSuggestion of floatingsearchview is used: its resources stay out.
    case "$name" in floatingsearchview-*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
stub_res=()
[ -d "$base/stubs/res" ] && stub_res=(-S "$base/stubs/res") && packages+=(com.github.paolorotolo.appintro)
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${stub_res[@]}" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
