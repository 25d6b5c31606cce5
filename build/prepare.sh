#!/usr/bin/env bash
# Étapes Android que Maven ne sait pas faire : classes des AAR sur le class path, R et l'APK de
# ressources (aapt de Debian) pour Robolectric, libsqlcipher.so vide (stubs/) et les fichiers TLS
# du serveur de remplacement (stubs/). Lancé par exec-maven-plugin en generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/android $T/native $T/tls

unpack() { # $1 dossier d'AAR, $2 dossier de classes
  for aar in "$1"/*.aar; do
    local d=$T/aars/x/$(basename "$aar" .aar)
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] || continue
      unzip -qo "$j" -d "$2"
    done
  done
}
unpack $T/aars/compile $T/classes
# Les AAR de test sans ceux de compile (includeScope=test les copie aussi).
for aar in $T/aars/test/*.aar; do [ -f $T/aars/compile/$(basename "$aar") ] && rm "$aar"; done
unpack $T/aars/test $T/test-classes

# Ressources des bibliothèques : deux formes propres à aapt2 réécrites pour l'aapt de Debian.
args=(); pkgs=()
for aar in $T/aars/compile/*.aar; do
  d=$T/aars/x/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
res=(); [ -d src/main/res ] && res=(-S src/main/res)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package fr.elvodex.app \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/android/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=fr.elvodex.app
PROPS

# Bibliothèque native vide : Store appelle System.loadLibrary("sqlcipher").
[ -f $T/native/libsqlcipher.so ] || gcc -shared -fPIC -o $T/native/libsqlcipher.so stubs/sqlcipher.c

# Certificat du serveur de remplacement et noms des serveurs ramenés sur cette machine.
if [ ! -f $T/tls/truststore.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=suivi.example" \
    -ext "SAN=dns:suivi.example,dns:sync.example,dns:updates.example,dns:localhost" \
    -storetype PKCS12 -keystore $T/tls/server.p12 -storepass changeit
  keytool -exportcert -alias server -keystore $T/tls/server.p12 -storepass changeit -rfc -file $T/tls/server.crt
  keytool -importcert -noprompt -alias server -file $T/tls/server.crt -storetype PKCS12 \
    -keystore $T/tls/truststore.p12 -storepass changeit
fi
echo "127.0.0.1 suivi.example sync.example updates.example localhost" > $T/tls/hosts
