#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin copied every AAR to target/aar/<scope>/.
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) is unzipped into
#     target/classes (test-scope AARs: target/test-classes), which javac,
#     kotlinc and surefire already have on their class paths;
#  2. runs Debian's aapt (v1) over the app's res/ plus every AAR's res/:
#     R.java for the app and each library package -> target/generated-sources/r,
#     packaged resources (+ src/main/assets) -> target/app.ap_ ;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "android-res.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1
  fi
fi

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  unzip -qo "$aar" -d "$x"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$x/res" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand found in newer AARs
    find "$x/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$x/res")
  fi
  # a library whose R.txt is not empty has code that reads its own R class
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(grep -o '[[:space:]]package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" "${extra[@]}" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"

# PhoneApplication.getUserId() returns the login's user id as text. android-all, unlike the SDK's
# android.jar, shows the platform's hidden int getUserId() on Context and ContextWrapper, which
# javac takes for a clashing override. Compile against copies of those two classes with that
# method renamed; the pom deletes them from target/classes again once compiled.
ALL=${1:?path of the android-all jar}
unzip -qo "$ALL" android/content/Context.class android/content/ContextWrapper.class -d "$T/classes"
perl -0777 -pi -e 's/\x00\x09getUserId/\x00\x09getUserIx/g' "$T/classes/android/content/Context.class" "$T/classes/android/content/ContextWrapper.class"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
PROPS
