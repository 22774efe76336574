#!/usr/bin/env bash
# Build step, run by pom.xml at generate-sources after the AARs are copied to target/aar:
# unpacks each AAR, puts its jars' classes into target/classes, and makes R
# (target/generated-sources/r) and the resources apk (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
classes=target/classes
mkdir -p "$classes" target/generated-sources/r target/assets
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=...> nor a format on an android: attr.
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] && perl -0pi -e 's/<id name=/<item type="id" name=/g; s{</id>}{</item>}g;
                s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge' "$values"
        done
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A target/assets "${res[@]}" \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
