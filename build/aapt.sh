#!/usr/bin/env bash
# Unpacks each aar into its own folder, puts its classes on the class path (Robolectric's test aars
# on the test class path) and generates R and the resource apk with Debian's aapt.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  unzip -qo "$a" -d $d
  out=$t/classes
  case $n in monitor-*|espresso-idling-resource-*) out=$t/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
  done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  # support-compat 28's attributes clash with androidx.core's: its R comes through --extra-packages only
  if [ -d $d/res ] && [[ $n != support-compat-* ]]; then
    find $d/res -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S $d/res)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/generated-sources/r -F $t/app-resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
