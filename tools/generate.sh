#!/bin/bash
# Build step run by pom.xml (generate-sources): puts each AAR's classes on the class path,
# makes R and the packaged resources with Debian's aapt, generates the protobuf-lite/gRPC classes,
# and tells Robolectric where the packaged resources and the manifest are.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/proto" "$T/test-classes/com/android/tools"
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
RES=(-S "$B/src/main/res"); PKGS="com.dranoren.dlt:com.dranoren.dstorage"
for a in "$T"/aar/*/; do
  for j in "$a"/classes.jar "$a"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || [ $? = 11 ]
  done
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    RES+=(-S "$a/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
if [ -d "$B/src/main/proto" ]; then
  chmod +x "$T"/protoc/protoc*
  "$T/protoc/protoc" -I "$B/src/main/proto" -I "$T/protoc/include" --plugin=protoc-gen-grpc-java="$T/protoc/protoc-gen-grpc-java" \
    --java_out=lite:"$T/generated-sources/proto" --grpc-java_out=lite:"$T/generated-sources/proto" \
    $(cd "$B/src/main/proto" && ls *.proto)
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.dranoren.digitalwallet
P
