#!/bin/bash
# Called by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes, target/test-classes), compiles all
# resources with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd); T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "run: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/generated-sources/r"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1; }
res=(-S "$B/src/main/res"); extra=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt2-isms that aapt v1 rejects: <id name=".."/> and format= on references to android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 does not accept forward references to ids declared later with @+id
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && extra+=("$(pkg "$d")")
done
for a in "$T"/aars-test/*.aar; do    # test-scope AARs (androidx.test:monitor from Robolectric)
  [ -f "$a" ] || continue; d="$T/aar-test/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/test-classes"; done
done
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$T/generated-sources/r" -F "$T/app.ap_"
# the app's own R.java is committed (fixed ids pinned by res/values/public.xml): keep aapt's copy out of javac
app=$(pkg "$B/src/main"); mv "$T/generated-sources/r/${app//.//}/R.java" "$T/aapt-app-R.java"
# fail if the committed R.java disagrees with the ids aapt assigned
ids() { awk '/class [A-Za-z_]+ *\{/{match($0,/class [A-Za-z_]+/);c=substr($0,RSTART+6,RLENGTH-6)}
  /static (final )?int [A-Za-z0-9_]+ *= *-?[0-9]/{gsub(/[;=]/," ");for(i=1;i<=NF;i++)if($i=="int")print c"."$(i+1),$(i+2)}' "$1"; }
declare -A gen; while read -r k v; do gen[$k]=$((v)); done < <(ids "$T/aapt-app-R.java")
bad=0; while read -r k v; do [ "${gen[$k]:-missing}" = "$((v))" ] || { echo "R.java: $k is $v, aapt says ${gen[$k]:-missing}" >&2; bad=1; }; done \
  < <(ids "$B/src/main/java/${app//.//}/R.java")
[ $bad = 0 ]
# drop the copies so that the next build's copy-dependencies leaves no stale AAR behind after a version change
rm -rf "$T/aars" "$T/aars-test"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$app
P
