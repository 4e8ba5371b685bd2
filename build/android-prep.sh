#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources. $1 = basedir, $2 = build dir (target).
# Expects target/aar-files/*.aar (maven-dependency-plugin copy-dependencies, includeTypes=aar).
set -euo pipefail
BASE=$1; T=$2; AAR=$T/aar
rm -rf "$AAR"; mkdir -p "$AAR"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "$AAR/$n"; unzip -qo "$f" -d "$AAR/$n"; done
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/android" "$T/test-classes/com/android/tools" "$T/android/assets"
# 1) AAR classes.jar (+ libs/*.jar) -> target/classes: Maven already puts target/classes on the
#    Kotlin compile class path and on Surefire's test class path.
for d in "$AAR"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
done
# 2) library resources: copy res, patch attrs unknown to the API-29 framework-res of Debian's aapt
RES_ARGS=(); PKGS=()
for d in "$AAR"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    out="$T/android/res/$(basename "$d")"; rm -rf "$out"; mkdir -p "$out"; cp -r "$d/res/." "$out/"
    # android:lStar (API 31, androidx.core >= 1.7) is unknown to Debian's API-29 framework-res:
    # declare a local float attr "android_lStar" instead, so R.styleable.ColorStateListItem_android_lStar
    # (used by androidx.core's ColorStateListInflaterCompat) still exists.
    { grep -rl 'android:lStar' "$out" || true; } | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    # <id name="x"/> (newer short form) is not understood by aapt 10: use <item type="id">
    { grep -rl '<id name=' "$out" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    RES_ARGS+=(-S "$out")
  fi
done
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
# the app's sub-packages that hold an R of their own (their R.java files were checked in once)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
for sub in core.crypto core.network core.storage feature.calls feature.media feature.messages feature.settings; do PKGS+=("$APP_PKG.$sub"); done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# the debug build's manifest, debuggable as a debug build is
sed 's/<application/<application android:debuggable="true"/' "$BASE/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$T/generated-sources/r" -M "$T/android/AndroidManifest.xml" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" --extra-packages "$EXTRA" \
  -I "$FRAMEWORK" -F "$T/android/resources.ap_"
# 3) tell Robolectric where the merged manifest / resource apk are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/android/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_merged_assets=$T/android/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
# 4) the backend stand-in's self-signed TLS certificate (stubs/backend) and the trust store the tests use
STUB=$T/backend-stub
if [ ! -f "$STUB/truststore.p12" ]; then
  mkdir -p "$STUB"
  keytool -genkeypair -keystore "$STUB/keystore.p12" -storetype PKCS12 -storepass nsp-stub -alias backend-stub \
    -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$STUB/keystore.p12" -storepass nsp-stub -alias backend-stub -file "$STUB/cert.der"
  keytool -importcert -noprompt -keystore "$STUB/truststore.p12" -storetype PKCS12 -storepass nsp-stub -alias backend-stub -file "$STUB/cert.der"
fi
# 5) the update the backend stand-in serves (stubs/backend, AndroidAppUpdater): this app's manifest
#    and resources as an APK with a higher versionCode
aapt package -f --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${APP_RES[@]}" \
  --version-code 2 --version-name 1.1 --replace-version -I "$FRAMEWORK" -F "$T/latest.apk"
echo "android-prep: $(ls "$AAR" | wc -l) AARs, ${#RES_ARGS[@]} res args, R packages: $EXTRA"
