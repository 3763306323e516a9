#!/usr/bin/env bash
# Compiles the whole tree, the files of build/excluded-sources.txt included, and prints the errors that still stop it
# (kotlinc runs first: javac's errors show only once every Kotlin file compiles). Full log: target/left-out.log
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target; : > target/no-excludes.txt
mvn -B -o compile -Dexcludes.file="$PWD/target/no-excludes.txt" > target/left-out.log 2>&1
rc=$?
grep -E '^\[ERROR\] /' target/left-out.log | sed "s|$PWD/target/src-main/||" > target/left-out-errors.txt
echo "left out: $(grep -c . build/excluded-sources.txt) files (build/excluded-sources.txt)"
echo "whole-tree compile: exit $rc, $(wc -l < target/left-out-errors.txt) errors in" \
     "$(grep -oE '[^ ]+\.(kt|java)' target/left-out-errors.txt | sort -u | wc -l) files (target/left-out-errors.txt)"
cat target/left-out-errors.txt
