#!/bin/bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AndroidX AARs that Maven copied to
# target/aar (their classes onto the class paths, their resources for aapt), compiles the app's
# resources with Debian's aapt into the apk that Robolectric loads, and makes the TLS certificate
# and hosts file that point the code's fixed hosts at the stand-in in stubs/server.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/stub"

# Each AAR once: classes.jar and libs/*.jar into the given class folder, res/ kept for aapt.
unpack() {
  local aar=$1 out=$2 dir=$T/aar/x/$(basename "$1" .aar)
  [ -d "$dir" ] && return
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  # aapt v1 does not read <id name="x"/> in values.
  [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
  return 0
}
resources=(); packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Debian's framework-res is API 29: a tiny "android" package supplies attr lStar (API 31).
if [ ! -f "$T/stub/lstar.apk" ]; then
  mkdir -p "$T/stub/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/stub/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/stub/lstar/res/values/public.xml"
  aapt package -f -x -M "$T/stub/lstar/AndroidManifest.xml" -S "$T/stub/lstar/res" -F "$T/stub/lstar.apk"
fi

IFS=:; extra="${packages[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FW" -I "$T/stub/lstar.apk" -S src/main/res "${resources[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 | sed -E '/entry index.*is beyond type entryCount|ResTable_typeSpec entry count inconsistent/d'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.veltavio.guesthousemanager
PROPS

# The stand-in's certificate for the fixed host names, trusted by the test JVM (stub.argLine).
if [ ! -f "$T/stub/trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat-backend.example \
    -ext SAN=dns:chat-backend.example,dns:updates.example -storetype PKCS12 \
    -keystore "$T/stub/server.p12" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore "$T/stub/server.p12" -storepass changeit -file "$T/stub/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$T/stub/stub.crt" -storetype PKCS12 \
    -keystore "$T/stub/trust.p12" -storepass changeit 2>/dev/null
fi
printf '127.0.0.1 localhost\n127.0.0.1 chat-backend.example\n127.0.0.1 updates.example\n' > "$T/stub/hosts"
