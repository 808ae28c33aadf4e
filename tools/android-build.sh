#!/usr/bin/env bash
# Android resource + AAR + JNI step for a Maven build (no Gradle, no Android SDK).
# Args: <basedir> <build dir> <java home> <android-all jar> <settings base url>
set -euo pipefail
BASE=$1; BUILD=$2; JHOME=$3; ANDROID_ALL=$4; SETTINGS_URL=$5
PKG=com.solteren.simphonenumbertransferrestore
FW=/usr/share/android-framework-res/framework-res.apk   # API 29, aapt2 can't read android-all 35's arsc
OUT=$BUILD/android; GEN=$BUILD/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/x" "$OUT/flat" "$GEN" "$BUILD/classes" "$BUILD/test-classes" "$BUILD/native"

# 1. AARs: classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only AARs);
#    res/ -> aapt2 compile; remember package names for library R classes.
extra=(); overlays=()
for aar in "$BUILD"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$OUT/x/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  dest=$BUILD/test-classes; [ -f "$BUILD/aar/main/$n.aar" ] && dest=$BUILD/classes
  # keep META-INF/*.kotlin_module: kotlinc needs them to see top-level functions (enableEdgeToEdge)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done
  [ -f "$BUILD/aar/main/$n.aar" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    # aapt2 10 predates <macro> (material >= 1.6): inline every @macro/x and drop the <macro> elements
    if grep -rqs '<macro ' "$d/res"; then
      grep -rhs '<macro name=' "$d/res" | sed -e 's/[&#\\]/\\&/g' \
        -e 's#.*<macro name="\([^"]*\)">\(.*\)</macro>.*#s\#@macro/\1\\b\#\2\#g#' > "$d/macros.sed"
      for _ in 1 2 3; do find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +; done
      find "$d/res" -name '*.xml' -exec sed -i '/<macro name=/d' {} +
    fi
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    overlays+=(-R "$OUT/flat/$n.zip")
    [ "$p" != "$PKG" ] && extra+=("$p")
  fi
done

# 2. Stub "android" package (id 0x01) holding framework resources newer than API 29 that the AARs use
#    (android:attr/lStar, android:color/system_neutral1_*, ...). Ids come from android-all 35's android.R$<type>
#    so they match at run time. Missing names are discovered from aapt2 link errors (loop in step 4).
S=$OUT/fwstub; mkdir -p "$S/res/values"; : > "$OUT/fw-missing.txt"
cat > "$S/AndroidManifest.xml" <<'M'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
M
build_stub() {
  { echo '<resources>'
    sort -u "$OUT/fw-missing.txt" | while read -r type name; do
      [ -f "$OUT/R_$type.txt" ] || javap -cp "$ANDROID_ALL" -constants "android.R\$$type" > "$OUT/R_$type.txt"
      id=$(sed -n "s/.* int $name = \([0-9-]*\);/\1/p" "$OUT/R_$type.txt")
      [ -n "$id" ] || { echo "android:$type/$name not in android-all" >&2; exit 1; }
      case $type in
        attr) fmt=$(sed -n "s/^$name //p" "$BASE/tools/fw-attr-formats.txt")
              echo "  <attr name=\"$name\" format=\"${fmt:-reference|string|color|dimension|boolean|integer|float|fraction}\"/>";;
        color) echo "  <color name=\"$name\">#FF808080</color>";;
        dimen) echo "  <dimen name=\"$name\">0dp</dimen>";;
        style) echo "  <style name=\"$name\"/>";;
        string) echo "  <string name=\"$name\">$name</string>";;
        integer) echo "  <integer name=\"$name\">0</integer>";;
        bool) echo "  <bool name=\"$name\">false</bool>";;
        *) echo "  <item type=\"$type\" name=\"$name\">@null</item>";;
      esac
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$id"
    done
    echo '</resources>'; } > "$S/res/values/stub.xml"
  aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$OUT/fwstub.apk"
}

# 3. App resources: ids pinned from the hand-written R.java -> aapt2 --stable-ids.
#    R field names have '_' where resource names have '.' (style Theme.App -> R.style.Theme_App):
#    map them back using the names declared in src/main/res/values*.
grep -rhoE 'name="[A-Za-z0-9_]+\.[A-Za-z0-9_.]+"' "$BASE"/src/main/res/values* 2>/dev/null \
  | sed 's/name="\(.*\)"/\1/' | sort -u > "$OUT/dotted-names.txt" || true
awk -v pkg="$PKG" '
  FNR==NR { k=$0; gsub(/\./,"_",k); dotted[k]=$0; next }
  /static final class [a-z_]+/ { for(i=1;i<=NF;i++) if($i=="class"){t=$(i+1)} }
  /public static int [A-Za-z0-9_]+ *= *[0-9]+;/ { match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4);
     if (n in dotted) n=dotted[n];
     match($0,/= *[0-9]+/); v=substr($0,RSTART,RLENGTH); gsub(/[= ]/,"",v); printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v }
' "$OUT/dotted-names.txt" "$BASE/src/main/java/${PKG//.//}/R.java" > "$OUT/stable-ids.txt"
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"

# 4. Link. Libraries as overlays, app last; R.java for every library package; the app's R is hand-written.
IFS=:; extras="${extra[*]}"; unset IFS
link() {
  aapt2 link -I "$FW" -I "$OUT/fwstub.apk" \
    --manifest "$BASE/src/main/AndroidManifest.xml" --auto-add-overlay "${overlays[@]}" "$OUT/flat/app.zip" \
    --stable-ids "$OUT/stable-ids.txt" --emit-ids "$OUT/emitted-ids.txt" \
    --min-sdk-version 24 --target-sdk-version 35 --version-code 1 --version-name 1.0 \
    --java "$GEN" --custom-package "$PKG" --extra-packages "$extras" --non-final-ids \
    -o "$OUT/resources.ap_" > "$OUT/link.log" 2>&1
}
for try in 1 2 3 4 5 6; do
  build_stub
  if link; then break; fi
  n=$(wc -l < "$OUT/fw-missing.txt")
  sed -n -e 's/.*error: resource android:\([a-z]*\)\/\([A-Za-z0-9_.]*\) not found.*/\1 \2/p' \
         -e 's/.*error: attribute android:\([A-Za-z0-9_]*\) not found.*/attr \1/p' \
         -e 's/.*error: style attribute .android:attr\/\([A-Za-z0-9_]*\). not found.*/attr \1/p' \
         "$OUT/link.log" >> "$OUT/fw-missing.txt"
  sort -u -o "$OUT/fw-missing.txt" "$OUT/fw-missing.txt"
  if [ "$(wc -l < "$OUT/fw-missing.txt")" = "$n" ]; then cat "$OUT/link.log" >&2; exit 1; fi
done
echo "framework stub: $(wc -l < "$OUT/fw-missing.txt") resources newer than API 29 (see $OUT/fw-missing.txt)"
rm -f "$GEN/${PKG//.//}/R.java"      # keep the hand-written app R.java
# check: every pinned id of a resource that was linked landed where R.java says (most R.java fields name no resource)
awk 'FNR==NR { split($0, a, " = "); got[a[1]] = $0; next } { split($0, a, " = "); if ((a[1] in got) && got[a[1]] != $0) print }' \
  "$OUT/emitted-ids.txt" "$OUT/stable-ids.txt" > "$OUT/id-mismatch.txt"
[ -s "$OUT/id-mismatch.txt" ] && { echo "Pinned ids not honoured:"; cat "$OUT/id-mismatch.txt"; exit 1; }

# 5. JNI library; the settings server's base URL is a build setting, handed in Base64 as MyConstants decodes it
gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -DBASE_URL_B64="\"$(printf %s "$SETTINGS_URL" | base64 -w0)\"" \
  -o "$BUILD/native/libnative-lib.so" "$BASE/src/main/c/native-lib.c"

# 6. TLS certificate of the Drive server stand-in (stubs/host), trusted by the tests' JVM
[ -f "$BUILD/stub-tls.jks" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com -keystore "$BUILD/stub-tls.jks" \
  -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
echo "android-build: linked $(ls "$OUT"/flat | wc -l) resource sets, R for ${#extra[@]} library packages"
