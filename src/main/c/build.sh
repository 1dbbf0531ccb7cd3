#!/usr/bin/env bash
# Builds the app's native audio libraries for this machine (gcc, x86_64 or aarch64) into <outdir>:
#   libSILK.so            SILK-mode setup of the Opus encoder
#   libOPUS.so            codec manager (libopus), needs libSILK.so
#   libNative_system_jni.so  JNI entry points, effects (libspeexdsp), time-stretch (libsonic)
# System/NativeSystem loads them in that order; they find each other through $ORIGIN.
# Needs: gcc, libopus-dev, libspeexdsp-dev, libsonic-dev, a JDK (for jni.h).
# usage: build.sh <outdir>
set -euo pipefail
out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"

jhome=${JAVA_HOME:-}
if [ -z "$jhome" ] || [ ! -f "$jhome/include/jni.h" ]; then
  jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
jinc="-I$jhome/include -I$jhome/include/linux"

cflags="-O2 -fPIC -Wall -I$src $jinc"
ldflags="-shared -Wl,-rpath,\$ORIGIN -Wl,--no-undefined"

# Rebuild only when a source is newer than the libraries.
newest=$(ls -t "$src"/*.c "$src"/*.h "$src"/build.sh | head -1)
if [ -f "$out/libNative_system_jni.so" ] && [ "$out/libNative_system_jni.so" -nt "$newest" ]; then
  exit 0
fi

gcc $cflags $ldflags -Wl,-soname,libSILK.so -o "$out/libSILK.so" "$src/silk.c" -lopus
gcc $cflags $ldflags -Wl,-soname,libOPUS.so -o "$out/libOPUS.so" "$src/opus_codec.c" \
    -L"$out" -lSILK -lopus
gcc $cflags $ldflags -Wl,-soname,libNative_system_jni.so -o "$out/libNative_system_jni.so" \
    "$src/native_system_jni.c" "$src/effects.c" "$src/timestretch.c" \
    -L"$out" -lOPUS -lSILK -lopus -lspeexdsp -lsonic -lm
echo "native audio libraries built in $out"
