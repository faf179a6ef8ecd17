#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AAR libraries' classes on the class path,
# the legacy Apache HTTP client classes beside them, and links the app's resources with Debian's
# aapt2 into R (target/generated-sources/r) and target/app.ap_, which Robolectric reads.
set -euo pipefail
base=${1:-.}
cd "$base"
t=${2:-target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/res-flat $t/generated-sources/r $t/aar-x
packages=()
flats=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
  fi
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $t/classes
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    flat=$t/res-flat/$name.zip
    [ -f "$flat" ] || aapt2 compile --dir "$x/res" -o "$flat"
    flats+=(-R "$flat")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done
for j in $t/legacy/*.jar; do
  [ -f "$j" ] && unzip -q -o "$j" 'org/apache/http/*' 'org/apache/commons/logging/*' 'com/android/internal/http/multipart/*' 'org/apache/commons/codec/*' -d $t/classes
done
# Google Maps can't hand the app a map without Play services: the stand-ins in
# stubs/com/google/android/gms/maps replace these classes of the library.
for c in SupportMapFragment GoogleMap UiSettings CameraUpdate CameraUpdateFactory \
    model/Marker model/BitmapDescriptor model/BitmapDescriptorFactory; do
  rm -f $t/classes/com/google/android/gms/maps/$c.class $t/classes/com/google/android/gms/maps/$c\$*.class
done
rm -f $t/res-flat/app.zip
aapt2 compile --dir src/main/res -o $t/res-flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
# Debian's aapt2 predates <queries> (API 30): it links a copy without that element; the manifest
# itself keeps it, and Robolectric reads the manifest itself.
python3 -c 'import re,sys; sys.stdout.write(re.sub(r"\s*<queries>.*?</queries>", "", open(sys.argv[1]).read(), flags=re.S))' \
  src/main/AndroidManifest.xml > $t/AndroidManifest-aapt.xml
aapt2 link -I $fw --manifest $t/AndroidManifest-aapt.xml -o $t/app.ap_ -A src/main/assets \
  --auto-add-overlay --java $t/generated-sources/r --extra-packages "$extra" \
  "${flats[@]}" -R $t/res-flat/app.zip
