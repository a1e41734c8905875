#!/bin/sh
# Links the app's resources with the AARs' (from ../androidx) into target/app.ap_ for Robolectric
# and compiles the libraries' R classes. The app's R.java is hand-written (ids kept by public.xml).
set -e
rm -rf target/res target/gen
mkdir -p target/res target/gen target/classes/com/android/tools
RES=""; PKGS=""
for d in ../androidx/target/aar/*; do
  if [ -d "$d/res" ]; then cp -r "$d/res" "target/res/${d##*/}"; RES="$RES -S target/res/${d##*/}"; fi
  if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
done
# aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
find target/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" -J target/gen -F target/app.ap_
rm target/gen/com/example/aichat/R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.aichat\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app.ap_" > target/classes/com/android/tools/test_config.properties
