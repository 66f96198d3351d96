#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources), run from pom.xml:
#  - copies src/main/java, less the paths in not-yet-built.txt, to target/staged-java (the compiled source root);
#  - unpacks the AARs that maven-dependency-plugin copied to target/aars (and target/aars-test) and puts their classes on
#    the class path (target/classes, or target/test-classes for test-only AARs);
#  - runs Debian's aapt over src/main/res and the AARs' res: R classes for the app, the framework, the SDK and every AAR
#    with resources, and the resource package target/resources.ap_ (with src/main/assets);
#  - writes com.mivario.acceleraqa.BuildConfig and Robolectric's test_config.properties.
# Arguments: flavor versionCode versionName [basicAuthUser basicAuthPassword]
set -euo pipefail
flavor=$1 version_code=$2 version_name=$3 basic_auth_user=${4:-} basic_auth_password=${5:-}
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
framework_res=/usr/share/android-framework-res/framework-res.apk
app_package=com.mivario.acceleraqa
own_packages=com.mivario.mobile.framework:com.dorbevex.android

extract() { # archive destination [entries...]
    local archive=$1 dest=$2; shift 2
    mkdir -p "$dest"
    if command -v unzip > /dev/null; then
        unzip -q -o "$archive" "$@" -d "$dest" 2> /dev/null || [ $? -eq 11 ]
    else
        (cd "$dest" && jar xf "$archive" "$@")
    fi
}

# 1. the staged sources
rm -rf "$target/staged-java"
mkdir -p "$target/staged-java"
(cd "$root/src/main/java" && find . -type f | sed 's|^\./||' | sort) > "$target/all-sources.txt"
grep -v '^\s*\(#.*\)\?$' "$root/not-yet-built.txt" | sort > "$target/not-yet-built.sorted" || true
comm -23 "$target/all-sources.txt" "$target/not-yet-built.sorted" > "$target/staged-sources.txt"
(cd "$root/src/main/java" && tar cf - -T "$target/staged-sources.txt") | (cd "$target/staged-java" && tar xf -)

# 2. the AARs
unpack_aars() { # aar folder, classes folder, resource list
    local folder=$1 classes=$2 list=$3
    : > "$list"
    [ -d "$folder" ] || return 0
    for aar in "$folder"/*.aar; do
        local name out
        name=$(basename "$aar" .aar)
        out=$target/aar/$name
        if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
            rm -rf "$out"
            extract "$aar" "$out"
            for jar in "$out/classes.jar" "$out"/libs/*.jar; do
                [ -f "$jar" ] && extract "$jar" "$classes"
            done
            # aapt 10 reads <item type="id"/>, not the aapt2 form <id name="x"/>
            find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} + 2> /dev/null || true
            touch "$out/.done"
        fi
        if [ -d "$out/res" ] && [ -n "$(find "$out/res" -type f | head -1)" ]; then
            echo "$out $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)" >> "$list"
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack_aars "$target/aars" "$target/classes" "$target/aar-res.txt"
unpack_aars "$target/aars-test" "$target/test-classes" "$target/aar-test-res.txt"

# 3. aapt
gen=$target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
res_args=(-S "$root/src/main/res")
packages=$own_packages
while read -r dir package; do
    res_args+=(-S "$dir/res")
    packages=$packages:$package
done < "$target/aar-res.txt"
asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework_res" --min-sdk-version 23 --target-sdk-version 34 --extra-packages "$packages" \
    -J "$gen" -F "$target/resources.ap_"

# 4. BuildConfig
bc=$target/generated-sources/buildconfig/${app_package//.//}
mkdir -p "$bc"
cat > "$bc/BuildConfig.java.new" << EOF
package $app_package;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "$app_package";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "$flavor";
    public static final int VERSION_CODE = $version_code;
    public static final String VERSION_NAME = "$version_name";
    public static final String BASIC_AUTH_USERNAME = "$basic_auth_user";
    public static final String BASIC_AUTH_PASSWORD = "$basic_auth_password";
}
EOF
cmp -s "$bc/BuildConfig.java.new" "$bc/BuildConfig.java" || mv "$bc/BuildConfig.java.new" "$bc/BuildConfig.java"
rm -f "$bc/BuildConfig.java.new"

# 5. Robolectric
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" << EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
