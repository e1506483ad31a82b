#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the classes of the AARs that Maven
# copied on the class path, links their resources with the app's (Debian's aapt) into
# target/resources.ap_ and the R classes, and points Robolectric at the manifest and that file.
# Argument: Capacitor's src/main folder.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar/x $t/generated-sources/r $t/assets
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=() packages=com.getcapacitor.android
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  x=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  if [[ $aar == */main/* && -d $x/res ]]; then
    # aapt v1 takes ids only as <item type="id" .../>.
    find "$x/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
    res+=(-S "$x/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  fi
done
cp "$cap"/assets/* $t/assets/
if [ -d src/main/assets ]; then cp -r src/main/assets/. $t/assets/; fi
aapt package -f --auto-add-overlay --no-version-vectors --max-res-version 29 --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -m -J $t/generated-sources/r -F $t/resources.ap_
# These R classes are committed with the sources.
rm -f $t/generated-sources/r/org/fenvomex/corpus/R.java \
  $t/generated-sources/r/androidx/customview/R.java $t/generated-sources/r/androidx/drawerlayout/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" org.fenvomex.corpus \
  > $t/test-classes/com/android/tools/test_config.properties
