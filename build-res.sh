#!/bin/bash
# Desempacota as classes das AARs em classes/ e liga todos os recursos com o aapt do Debian.
# Uso: build-res.sh <pasta de build> <raiz do projeto>
set -e
T=$1; B=$2
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=""; P=""
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ]; then
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m -J "$T/generated-sources/r" -F "$T/resources.ap_" -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}"
# o R.java do app é o de src/main/java (os ids dele ficam fixos por res/values/public.xml)
rm "$T/generated-sources/r/com/ellarex/balancaurano/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.ellarex.balancaurano
EOP
