#!/usr/bin/env bash
# Prépare les bibliothèques Android pour Maven (appelé par le pom, à generate-sources) :
# déballe les AAR copiés dans target/aar, met leurs classes sur les class paths, compile les
# ressources avec l'aapt de Debian en target/resources.ap_, écrit le R de chaque bibliothèque et
# la configuration que Robolectric lit. R.java reste écrit à la main : on vérifie ici qu'il
# s'accorde avec la table d'aapt.
set -euo pipefail
B=$(cd "$1" && pwd); T=$B/target
rm -rf "$T/aar/x" "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/aar/res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
paquets=(); res=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/x/$n
  [ -d "$d" ] && continue
  mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  case $aar in */aar/main/*) dest=$T/classes ;; *) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$dest" && jar xf "$j")
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    r=$T/aar/res/$n; mkdir -p "$r"
    for sd in "$d"/res/*; do
      case $(basename "$sd") in values-*) continue ;; esac
      cp -r "$sd" "$r/"
    done
    find "$r" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$r")
  fi
  if [ -s "$d/R.txt" ]; then
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${paquets[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# R.java écrit à la main doit donner les mêmes numéros que la table d'aapt.
genere=$T/generated-sources/r/ca/melriria/R.java
grep -o '[A-Za-z_]* = 0x[0-9a-f]*' "$B/src/main/java/ca/melriria/R.java" | tr -d ' ' | while read -r v; do
  grep -q "int $v;" "$genere" || { echo "R.java ne s'accorde pas avec aapt : $v" >&2; exit 1; }
done
rm -r "$T/generated-sources/r/ca"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ca.melriria
FIN
