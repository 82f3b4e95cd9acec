#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar-files (main) and target/aar-test-files (test only).
#  - unzips each AAR into target/aar/<group.artifact>/ and puts its classes.jar (and libs/*.jar) contents into
#    target/classes (test-only AARs: target/aar-test-classes, which surefire adds to the test class path)
#  - runs aapt over src/main/res + every AAR's res/, producing target/android/resources.ap_ and R.java for the
#    app package and for each AAR package whose classes use an R (--extra-packages), all with the same ids.
#  - after changing AndroidX versions run `mvn clean`: old AAR classes are not removed from target/classes.
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FRAMEWORK=$4
AAPT=${AAPT:-aapt}
command -v unzip >/dev/null || { echo "unzip not found: run src/build/install-android-tools.sh" >&2; exit 1; }
command -v "$AAPT" >/dev/null || { echo "aapt not found: run src/build/install-android-tools.sh" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: run src/build/install-android-tools.sh" >&2; exit 1; }

unpack() { # $1 = aar file, $2 = dir to unzip it into, $3 = class dir that gets its classes
  local aar=$1 dir=$2 dest=$3 j
  [ -f "$dir/.stamp" ] && [ ! "$aar" -nt "$dir/.stamp" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir" "$dest"
  unzip -q -o "$aar" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
  done
  # AARs are built for aapt2; make their values readable by aapt (v1):
  #  <id name="x"/>                               -> <item type="id" name="x"/>
  #  <attr format="float" name="android:alpha"/>  -> <attr name="android:alpha"/>  (a use, not a new definition)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  fi
  touch "$dir/.stamp"
}

mkdir -p "$OUT/android" "$OUT/aar" "$OUT/aar-test" "$OUT/classes" "$OUT/aar-test-classes"
for f in "$OUT"/aar-files/*.aar;      do unpack "$f" "$OUT/aar/$(basename "$f" .aar)"      "$OUT/classes"; done
for f in "$OUT"/aar-test-files/*.aar; do [ -f "$f" ] && unpack "$f" "$OUT/aar-test/$(basename "$f" .aar)" "$OUT/aar-test-classes"; done

res_args=(-S "$BASE/src/main/res")   # the app's res first: aapt gives the leftmost -S precedence
pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class only for the AARs whose classes use one (each R.java holds every id: ~1 MB of source)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && [ -f "$d/classes.jar" ] \
    && [ "$(unzip -p "$d/classes.jar" | grep -a -c "${p//.//}/R\\\$")" != 0 ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")

# up to date? (nothing in the manifest, src/main/res or the unpacked AARs is newer than the last apk)
apk=$OUT/android/resources.ap_
if [ -f "$apk" ] && [ -d "$OUT/generated-sources/r" ] && [ ! "$BASE/src/main/AndroidManifest.xml" -nt "$apk" ] \
   && [ -z "$(find "$BASE/src/main/res" "$OUT/aar" -newer "$apk" -print -quit)" ]; then
  echo "android resources up to date"; exit 0
fi
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
echo "aapt: ${#res_args[@]} res args, R for $PKG:$extra"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/android/resources.ap_" \
  --custom-package "$PKG" \
  --extra-packages "$extra"
