#!/bin/bash
# Unpacks the AAR dependencies: their classes go into target/classes, their resources are linked
# with the app's by aapt, which writes R for every package and the resource table for Robolectric.
set -e
cd "$(dirname "$0")"
res=() pkgs=(com.ixberio.v4.library com.ixberio.roomdisplay.v5.library com.ixberio.roomdisplay.v6.library)
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    # this aapt reads ids declared as <item type="id">, not as the newer <id> tag
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    # nor the API 31 attribute android:lStar (androidx.core), which the framework reads itself from API 31 on
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
