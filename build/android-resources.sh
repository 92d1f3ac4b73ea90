#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied (target/aars,
# target/aars-test), puts their classes on the class path, links the app's, Capacitor's and the
# libraries' resources with Debian's aapt into target/app.ap_ (writing the library R classes), and
# tells Robolectric where the linked table and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets" \
  "$T/robolectric-config/com/android/tools"

res_args=(-S src/main/res -S "$CAP/res")
packages=()
for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dest="$T/classes"
  if [[ "$aar" == */aars-test/* ]]; then
    [ -f "$T/aars/$name.aar" ] && continue
    dest="$T/test-classes"
  fi
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager.R is committed with the app's sources.
  if [ -d "$dir/res" ] && [ "$package" != androidx.viewpager ]; then
    # aapt v1 and the Android 10 framework know neither android:lStar nor <id name=...>.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$package")
  fi
done
packages+=(com.getcapacitor.android)

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# The Android 10 framework that aapt links against has no microphone service type (API 30).
sed 's/|microphone"/"/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" "${res_args[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
# The committed R.java stays the app's R; public.xml pins its ids.
rm -f "$T/generated-sources/r/uk/co/pelnevan/phone/R.java"

base=$(pwd)
cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$T/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=uk.co.pelnevan.phone
PROPS
