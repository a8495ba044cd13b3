#!/bin/sh
# Build step called by Maven (generate-sources): unpacks the Android libraries (aars) that Maven copied,
# puts their classes on the class path and makes R and the resource package (target/app.ap_) with aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=""
pkgs=""
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  case "$a" in $T/test-aars/*) [ -f $T/aars/$n.aar ] && continue; out=$T/test-classes ;; *) out=$T/classes ;; esac
  mkdir -p $d
  unzip -qo "$a" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
  done
  [ $out = $T/classes ] || continue
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --extra-packages "${pkgs#:}"
