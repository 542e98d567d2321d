#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, compiles the app's resources with Debian's
# aapt (each AAR's res as an overlay) into target/app.ap_, and writes the libraries' R classes.
# The app's own R stays the committed src/main/java/com/zaltevo/app/R.java.
# Also builds the update stand-in's APK (README.md, Stand-ins): the same manifest at versionCode 35,
# signed with a key made here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt-r-all" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/aapt-r-all" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/assets"

res=() packages=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  case "$aar" in "$T"/test-aars/*) out="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# aapt1 knows neither aapt2's <id name=.../> nor android:lStar, which Debian's framework lacks.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +

mkdir -p "$T/assets/anime4k"
cp stubs/anime4k/*.glsl "$T/assets/anime4k/"

# Debian's framework is API 29's: the one later manifest attribute used, android:dataExtractionRules
# (API 31), comes from a small include that gives it the platform's id.
mkdir -p "$T/framework-api31/res/values"
echo '<manifest package="android"/>' > "$T/framework-api31/AndroidManifest.xml"
cat > "$T/framework-api31/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
</resources>
EOF
aapt package -f -x -M "$T/framework-api31/AndroidManifest.xml" -S "$T/framework-api31/res" -F "$T/framework-api31.apk"

aapt package -f -m --non-constant-id --auto-add-overlay \
  --min-sdk-version 26 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$T/framework-api31.apk" \
  -S src/main/res "${res[@]}" -A "$T/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/aapt-r-all" -F "$T/app.ap_"

# The libraries' R classes; *_android_lStar stays readable as an alias of *_lStar.
(cd "$T/aapt-r-all" && find . -name R.java ! -path './com/zaltevo/app/*') | while read -r r; do
  mkdir -p "$T/generated-sources/r/$(dirname "$r")"
  sed -E 's/^( *public static int )([A-Za-z0-9_]+)_lStar( *=[^;]*;)/&\n\1\2_android_lStar = \2_lStar;/' \
    "$T/aapt-r-all/$r" > "$T/generated-sources/r/$r"
done

# The update stand-in's APK: a real com.zaltevo.app package with a higher versionCode.
rm -rf "$T/stubs/"*.apk*
mkdir -p "$T/stubs"
aapt package -f --version-code 35 --version-name 2.1.8 --replace-version \
  --min-sdk-version 26 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$T/framework-api31.apk" -S src/main/res \
  -F "$T/stubs/unaligned.apk"
if [ ! -f "$T/stubs/update.jks" ]; then
  keytool -genkeypair -keystore "$T/stubs/update.jks" -storepass zaltevo -keypass zaltevo \
    -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Zaltevo -noprompt 2> /dev/null
fi
# Packages that target API 30+ need an aligned APK with a v2 signature.
zipalign -f -p 4 "$T/stubs/unaligned.apk" "$T/stubs/Zaltevo-update.apk"
rm "$T/stubs/unaligned.apk"
apksigner sign --v4-signing-enabled false --ks "$T/stubs/update.jks" --ks-pass pass:zaltevo \
  --key-pass pass:zaltevo "$T/stubs/Zaltevo-update.apk"
