#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: android-prep.sh BASEDIR TARGETDIR [APK]
# Needs: unzip; aapt2 and framework-res.apk from Debian's packages aapt and android-framework-res.
#  1. unpack each AAR that maven-dependency-plugin copied to target/aars/{main,test}/ and extract
#     its classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  2. aapt2 compile + link: the AARs' res (as overlays, so a resource defined by two libraries
#     doesn't fail the link) and src/main/res (last overlay: the app wins), against
#     framework-res.apk -> target/app.ap_ and, with the same ids, R.java for the app package and
#     for every library package whose AAR has an R.txt (library code reads R.id/R.string fields)
set -euo pipefail
base=$1 target=$2 apk=${3:-$target/app.ap_}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars

for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
  done
done

# framework-res.apk is API 29: drop styleable/style entries naming newer framework attrs
# (with this dependency set only android:lStar, API 31, in androidx.core's ColorStateListItem)
known=$target/framework-attrs.txt
aapt2 dump resources "$framework" 2>/dev/null | sed -n 's/^ *resource 0x[0-9a-f]* attr\/\([A-Za-z_]*\).*/\1/p' | sort -u > "$known"
for f in $(grep -lE 'name="android:[A-Za-z_]+"' "$aars"/main/*/res/values*/*.xml 2>/dev/null); do
  for a in $(grep -oE '<attr name="android:[A-Za-z_]+"' "$f" | sed 's/.*android://; s/"//' | sort -u); do
    if ! grep -qx "$a" "$known"; then
      echo "android-prep: $(basename "$(dirname "$(dirname "$(dirname "$f")")")"): dropping android:$a (not in $framework)"
      sed -i "/<attr name=\"android:$a\"\/>/d; /<item name=\"android:$a\">.*<\/item>/d" "$f"
    fi
  done
done

flat=$target/aapt2; rm -rf "$flat"; mkdir -p "$flat"
libs=() pkgs=()
for d in "$aars"/main/*/; do
  d=${d%/}; n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    aapt2 compile --dir "$d/res" -o "$flat/$n.zip"
    libs+=(-R "$flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
app=()
if [ -d "$base/src/main/res" ]; then aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"; app=(-R "$flat/app.zip"); fi

gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
aapt2 link -o "$apk" --manifest "$base/src/main/AndroidManifest.xml" -I "$framework" \
  --auto-add-overlay --java "$gen" "${pkgs[@]}" "${libs[@]}" "${app[@]}"
echo "android-prep: $(ls "$aars"/main/*.aar | wc -l) main + $(ls "$aars"/test/*.aar 2>/dev/null | wc -l) test AARs, $((${#libs[@]}/2)) library res sets, R for $((${#pkgs[@]}/2)) library packages -> $apk"
