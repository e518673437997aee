#!/usr/bin/env bash
# Run by Maven (generate-sources):
#  - unpacks the AARs Maven copied to target/aar-files and spreads every classes.jar and libs/*.jar
#    into target/classes (Maven puts no AAR on a class path),
#  - links the app's and the AARs' resources with Debian's aapt against Android 10's
#    framework-res, writing target/app.ap_ and each library's R class,
#  - tells Robolectric where the resources, manifest and assets are,
#  - builds the node runtime stand-in (stubs/node-jni), and the POS backend stand-in's certificate
#    and update APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/generated-sources/r $T/native $T/stubs $T/aars
for aar in $T/aar-files/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] || { rm -rf "$dir" $T/aars/.spread; unzip -qo "$aar" -d "$dir"; }
done
stamp=$T/aars/.spread
if [ ! -f $stamp ]; then
  for jar in $T/aars/*/classes.jar $T/aars/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  touch $stamp
fi

# Library resources: aapt from Android 10 knows no attribute or resource newer than API 29, so
# folders for API 30 and up are left out (they only apply there) and android:lStar is dropped.
rm -rf $T/libres && mkdir -p $T/libres
sargs=()
packages=()
for aar in $T/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -s "$aar/R.txt" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
  [ -d "$aar/res" ] || continue
  mkdir -p "$T/libres/$name"
  for dir in "$aar"/res/*/; do
    [ -d "$dir" ] || continue
    d=$(basename "$dir")
    if [[ $d =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
    cp -r "$dir" "$T/libres/$name/"
  done
  find "$T/libres/$name" -name '*.xml' -exec sed -i -E -e 's/android:lStar="[^"]*"//g' \
    -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar" *\/>//g' {} +
  sargs+=(-S "$T/libres/$name")
done

rm -rf $T/assets && mkdir -p $T/assets
cp -r src/main/assets/. $T/assets/
cp -r stubs/nodejs-project $T/assets/nodejs-project
rm -f $T/assets/nodejs-project/state.json

rm -rf $T/r-tmp $T/generated-sources/r && mkdir -p $T/r-tmp $T/generated-sources/r
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" \
  -I $FRAMEWORK -A $T/assets -F $T/app.ap_ -J $T/r-tmp
# The given R.java stays the app's R; each library gets the same symbols under its own package,
# as aapt's --extra-packages would write them.
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  find $T/r-tmp -name R.java -exec sed "s/^package .*;/package $pkg;/" {} \; > "$T/generated-sources/r/${pkg//.//}/R.java"
done

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.beltelix.pos
EOF

JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -o $T/native/libnode.so stubs/node-jni/node.c
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libbeltelix-node.so \
  stubs/node-jni/beltelix-node.c -L$T/native -lnode -Wl,-rpath,'$ORIGIN'

# The newer build the POS backend stand-in offers as a self-update: the app's manifest at 45.
sed -e 's/android:versionCode="44"/android:versionCode="45"/' -e 's/android:versionName="1.0.43"/android:versionName="1.0.44"/' \
  src/main/AndroidManifest.xml > $T/stubs/AndroidManifest.xml
aapt package -f -M $T/stubs/AndroidManifest.xml -S src/main/res -I $FRAMEWORK -F $T/stubs/update.apk

if [ ! -f $T/stubs/pos.jks ]; then
  keytool -genkeypair -keystore $T/stubs/pos.jks -storepass changeit -keypass changeit \
    -alias pos -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1,dns:localhost >/dev/null 2>&1
fi
