#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into target/classes, resources beside), packages the app's and
# the libraries' resources with Debian's aapt and writes the R classes of the libraries and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/aapt && mkdir -p $t/aar $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools
res=(-S src/main/res) packages=()
for aar in $t/aar-files/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar); mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] && [ "$package" != androidx.fragment ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $framework \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
rm $t/generated-sources/aapt/com/talvilor/maxplayultra/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.talvilor.maxplayultra
PROPS
