#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class folders, res/ for aapt) and runs aapt,
# which makes R for the app and for each AAR that has resources, and the resource package that
# Robolectric loads. Called by Maven in generate-sources: aar.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/tmp"

unpack() { # $1 aar, $2 class folder
  local dir=$x/${1#$target/aar/*/}
  dir=${dir%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
  echo "$dir"
}

res=() packages=()
while read -r aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$target/aar/main" -name '*.aar' | sort)

while read -r aar; do
  rel=${aar#$target/aar/all/}
  [ -f "$target/aar/main/$rel" ] || unpack "$aar" "$target/test-classes" >/dev/null
done < <(find "$target/aar/all" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.beltatro.university
PROPS
