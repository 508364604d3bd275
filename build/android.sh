#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes.jar and libs/*.jar
#     into target/classes (test AARs into target/test-classes), its res/ into target/aar-res;
#  2. runs Debian's aapt over the app's res and every AAR's res: the R classes of the libraries go to
#     target/generated-sources/r, the resources to target/resources.ap_;
#  3. checks that aapt gave the app's resources the ids of the committed R.java;
#  4. writes the test_config.properties that tells Robolectric where the manifest and resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

unpack() { # aar, classes dir
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar)
  [ -e "$t/aar-res/$name.done" ] && return 0
  tmp=$t/aar-tmp/$name
  rm -rf "$tmp" "$t/aar-res/$name" && mkdir -p "$tmp"
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
    mkdir -p "$t/aar-res/$name"
    cp -r "$tmp/res" "$t/aar-res/$name/res"
    # aapt 1 reads neither <id name=".."/> nor the android:lStar attribute (missing from its framework-res).
    find "$t/aar-res/$name/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d'
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1 > "$t/aar-res/$name/package"
  fi
  rm -rf "$tmp"
  touch "$t/aar-res/$name.done"
}

for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$t/test-classes"; done

args=() packages=()
for d in "$t"/aar-res/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  packages+=("$(cat "$d/package")")
done
gen=$t/aapt-gen
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$t/resources.ap_"

# The app's own R is the committed one; aapt must have given it the same ids.
python3 - "$root/src/main/java/nl/alterex/tunr/R.java" "$gen/nl/alterex/tunr/R.java" <<'EOF'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m: out[f"{kind}.{m.group(1)}"] = int(m.group(2), 16)
    return out
committed, made = ids(sys.argv[1]), ids(sys.argv[2])
drift = [f"R.{k}: committed {v:#x}, aapt {made.get(k, 0):#x}" for k, v in committed.items() if made.get(k) != v]
if drift:
    sys.exit("resource ids drifted from R.java (res/values/public.xml pins them):\n  " + "\n  ".join(drift))
EOF
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
(cd "$gen" && find . -name R.java ! -path ./nl/alterex/tunr/R.java -exec cp --parents {} "$t/generated-sources/r" \;)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=nl.alterex.tunr
EOF
