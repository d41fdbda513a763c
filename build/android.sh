#!/usr/bin/env bash
# Android steps for one module, run by Maven in generate-sources (the parent pom's "android" profile):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the main and test class paths,
# makes R.java and the resource package with Debian's aapt, and tells Robolectric where they are and which SDK to run.
set -euo pipefail
module=$(cd "$1" && pwd)
target=$module/target
exploded=$target/aar
rm -rf "$exploded"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for scope in main test; do
  classes=$target/classes
  if [ "$scope" = test ]; then classes=$target/test-classes; fi
  for aar in "$target/aars/$scope"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    dir=$exploded/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
done

# aapt v1 refuses three forms that newer AAR resources use
find "$exploded/main" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$exploded/main" -path '*/res/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +

package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# R for this package, for the core's package, and for every AAR whose code reads its own R
packages=me.fenteza.commons
res_args=(-S "$module/../002_commons/src/main/res")
for dir in "$exploded"/main/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(package_of "$dir/AndroidManifest.xml")
  fi
done

manifest=$module/src/main/AndroidManifest.xml
aapt package -f -m --non-constant-id --auto-add-overlay \
  -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

echo sdk=35 > "$target/test-classes/robolectric.properties"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$(package_of "$manifest")
EOF
