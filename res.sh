#!/bin/sh
# Unpacks the AAR dependencies, links the resources with Debian's aapt and compiles the R classes.
set -e
mkdir -p target/classes && cd target
# R ids are inlined into the classes that use them: those are compiled anew against the new R.
rm -rf r aar classes/com/ixlatec test-classes/com/ixlatec && mkdir -p r aar
RES=""
for f in "$@"; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's|"@id/|"@+id/|g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
        RES="$RES -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
APP=r/com/ixlatec/bullvpn/R.java
sed -i 's/public static final class/public static class/' $APP
for d in aar/*; do
    [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != com.ixlatec.bullvpn ] || continue
    out=r/$(echo "$pkg" | tr . /)/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    { echo "package $pkg;"; echo "public final class R {"
      for t in $(cut -d' ' -f2 "$d/R.txt" | sort -u); do
          echo "public static final class $t extends com.ixlatec.bullvpn.R.$t { }"
      done; echo "}"; } > "$out"
done
javac -nowarn -d classes $(find r -name '*.java')
