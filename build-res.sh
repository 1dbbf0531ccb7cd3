#!/usr/bin/env bash
# Android library + resource step of the Maven build (no Android Gradle plugin, no SDK):
#  1. unpack each AAR of target/aar-files into target/aar/<name>; its classes.jar (and libs/*.jar) go into target/classes
#  2. rewrite the library res that aapt1 cannot read (aapt2-only syntax, attributes newer than the API 29 framework)
#  3. link app res + all library res with aapt1 -> target/app.ap_, target/R.txt, R.java of the app package
#  4. R.java for every library package: empty subclasses of the app's R inner classes (so the ids are the app's)
# usage: build-res.sh <basedir> <target dir> <framework-res.apk> <app package>
set -euo pipefail
shopt -s nullglob
BASE=$1 OUT=$2 FW=$3 APP_PKG=$4
AAR=$OUT/aar GEN=$OUT/generated-sources/r SHIM=$OUT/res-shim
mkdir -p "$OUT/classes" "$GEN" "$SHIM/values"
# android:lStar (API 31) is unknown to the API 29 framework: a local attr keeps R.styleable.*_android_lStar;
# stickylistheaders uses stickyListHeadersListViewStyle without declaring it
echo '<resources><attr name="android_lStar" format="float"/><attr name="stickyListHeadersListViewStyle" format="reference"/></resources>' > "$SHIM/values/shim.xml"

filter_res() {
  local res=$1
  find "$res" -path '*/values*/*.xml' -exec cat {} + | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > "$res/../macros.tsv"
  find "$res" -name '*.xml' -print0 | MACROS="$res/../macros.tsv" xargs -0 -r perl -i -pe '
    BEGIN { open(M, "<", $ENV{MACROS}); while (<M>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
    s/^\s*<macro name="[^"]+">[^<]*<\/macro>\s*$//;                         # <macro> definitions (aapt2 only) ...
    s/\@macro\/([\w.]+)/$m{$1}/g;                                            # ... and their uses, expanded
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;               # <id name=".."/> (aapt2 only)
    s/\s+format="[^"]*"// if /<attr\b[^>]*name="android:/;                  # re-declared format of android: attrs
    s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar"\/>/g;     # attr newer than API 29
    s/\s+android:lStar="[^"]*"//g;
    s/<dimen name="([^"]+)">(-?[\d.]+%p?)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s/"\@id\//"\@+id\//g if $ARGV !~ m{/values[^/]*/};                      # forward @id refs in layouts
  '
}

resargs=() pkgs=()
for f in "$OUT"/aar-files/*.aar; do
  d=$AAR/$(basename "$f" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$OUT/classes"; done
    if [ -d "$d/res" ]; then filter_res "$d/res"; fi
    touch "$d/.done"
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then resargs+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" -S "$SHIM" "${resargs[@]}" "${assets[@]}" \
  -J "$GEN" -F "$OUT/app.ap_" --output-text-symbols "$OUT" 2>&1 | { grep -v '^max res 29, skipping' || true; }

# the app's Manifest class (permission names) stands in src/main/java; aapt writes one as soon as the manifest declares a permission
rm -f "$GEN/${APP_PKG//.//}/Manifest.java"
app_r=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$app_r"
types=$(grep -o 'public static class [a-z_]*' "$app_r" | cut -d' ' -f4)
pkgs+=(com.talvivel.android)   # the vendored invite library in src/main/java has its own R
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
