#!/usr/bin/env bash
# Dipanggil Maven (generate-sources): bongkar jar/AAR dari target/libs ke
# target/classes, lalu aapt membuat R (target/generated-sources/r) dan
# target/app.apk yang dibaca Robolectric. Argumen: folder src/main Capacitor.
set -euo pipefail
cap=$1
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=()
for f in $t/libs/*; do
  n=$(basename "$f")
  case $n in
    *.jar) unzip -qo "$f" -d $t/classes ;;
    *.aar)
      d=$t/aar/${n%.aar}
      rm -rf "$d"; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
      done
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      v=$d/res/values/values.xml
      if [ -f "$v" ]; then
        # aapt 1 (kerangka API 29) menolak <id name=".."/> dan android:lStar
        sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
          -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' "$v"
      fi
      [ -d "$d/res" ] && res+=(-S "$d/res") ;;
  esac
done
# module-info dari jar akan menjadikan target/classes sebuah modul
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt 1 belum mengenal tipe layanan foreground sesudah API 29; Robolectric
# membaca manifest aslinya.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.apk --custom-package com.getcapacitor.android --extra-packages "$extra"
