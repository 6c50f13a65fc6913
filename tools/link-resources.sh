#!/bin/bash
# Run by Maven (generate-sources): puts each AAR's classes into target/classes, links all res/ with aapt2
# (libraries as overlays, the app last) into target/resources.ap_, writes R.java for the app and each library
# (from its R.txt), and the test_config.properties through which Robolectric loads the resources.
set -euo pipefail
BASE=${1:?project basedir}; FRAMEWORK=${2:?framework jar/apk for aapt2 -I}
T=$BASE/target; AARS=$T/aars; FLAT=$T/res-flat; GEN=$T/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
# target/classes is rebuilt each time: stale Hilt classes there would stop Hilt generating its components again
rm -rf "$AARS" "$FLAT" "$GEN" "$T/classes"; mkdir -p "$AARS" "$FLAT" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
overlays=(); libs=(); assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
IFS=: read -ra aar_files < "$T/aars.txt" || true   # (the file has no final newline)
for file in "${aar_files[@]}"; do
  name=$(basename "$file" .aar); aar=$AARS/$name
  rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -f "$aar/res/values/values.xml" ] && grep -q '<macro ' "$aar/res/values/values.xml"; then
    # Debian's aapt2 (2.19) predates <macro> (material >= 1.7): inline every @macro/name, drop the definitions
    sed -n 's#.*<macro name="\([^"]*\)">\(.*\)</macro>.*#s|@macro/\1\\b|\2|g#p' "$aar/res/values/values.xml" > "$aar/macros.sed"
    echo '/<macro /d' >> "$aar/macros.sed"
    find "$aar/res" -name '*.xml' -exec sed -i -f "$aar/macros.sed" {} +
  fi
  if [ -d "$aar/res" ]; then
    aapt2 compile --dir "$aar/res" -o "$FLAT/$name.zip"
    overlays+=(-R "$FLAT/$name.zip")
  fi
  if [ -d "$aar/assets" ]; then assets+=(-A "$aar/assets"); fi   # e.g. threetenabp's TZDB.dat
  if [ -s "$aar/R.txt" ]; then libs+=("$aar"); fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest "$MANIFEST" --auto-add-overlay "${overlays[@]}" -R "$FLAT/app.zip" \
  "${assets[@]}" --java "$GEN" --output-text-symbols "$T/R.txt" -o "$T/resources.ap_"
APP_PACKAGE=$(pkg_of "$MANIFEST")
for aar in "${libs[@]}"; do
  pkg=$(pkg_of "$aar/AndroidManifest.xml")
  if [ "$pkg" = "$APP_PACKAGE" ]; then continue; fi
  mkdir -p "$GEN/${pkg//.//}"
  sort -s -k2,2 "$aar/R.txt" | awk -v pkg="$pkg" '
    NR == FNR { id[$2 " " $3] = substr($0, index($0, $4)); next }
    FNR == 1 { printf "package %s;\n\npublic final class R {\n", pkg }
    ($2 " " $3) in id {
      if ($2 != type) { if (type != "") print "  }"; type = $2; printf "  public static final class %s {\n", type }
      printf "    public static final %s %s = %s;\n", $1, $3, id[$2 " " $3]
    }
    END { if (type != "") print "  }"; print "}" }' "$T/R.txt" - > "$GEN/${pkg//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt2: ${#aar_files[@]} AARs, $((${#overlays[@]} / 2)) with res/ -> target/resources.ap_; R.java for $APP_PACKAGE + ${#libs[@]} libraries"
