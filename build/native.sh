#!/usr/bin/env bash
# Compiles src/main/cpp (the natives of ru.zenberen.cimg.CImg, over Debian's cimg-dev) with the
# machine's g++ for the machine it runs on, into <target>/native/libimageprocessing.so, which the
# tests find through -Djava.library.path. Skipped while the library is newer than its sources.
# usage: native.sh <basedir> <target dir> <java.home>
set -euo pipefail
base=$1 target=$2 jdk=$3
out=$target/native/libimageprocessing.so
if [ -f "$out" ] && [ -z "$(find "$base/src/main/cpp" "$0" -newer "$out" -print -quit)" ]; then exit 0; fi
mkdir -p "$target/native"
# one translation unit: CImg is header only and slow to compile
g++ -std=c++17 -O2 -fPIC -shared -I"$jdk/include" -I"$jdk/include/linux" -I"$base/src/main/cpp" \
  "$base/src/main/cpp/imageprocessing.cpp" -o "$out" -lpng
