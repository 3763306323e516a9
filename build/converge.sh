#!/usr/bin/env bash
# Recomputes build/excluded-sources.txt from scratch: compile, leave out each file with an error, repeat until the
# rest compiles. Keeps the patterns of build/kept-out.txt (files that stay out on purpose, see README).
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target; EX="$PWD/target/converge-excludes.txt"
grep -v '^#' build/kept-out.txt 2>/dev/null | grep . > "$EX" || : > "$EX"
for i in $(seq 1 40); do
  rm -rf target/classes target/aar-stamps/classes   # no classes of files left out in an earlier round
  mvn -B -o compile -Dexcludes.file="$EX" > target/converge.log 2>&1 && { echo "round $i: green"; break; }
  new=$(grep -E '^\[ERROR\] /' target/converge.log | grep -oE 'src-main/[^:]+\.(kt|java)' | sed -e 's|src-main/||' -e 's/\$/?/g' | sort -u)   # Ant reads $$ in a pattern as $
  [ -n "$new" ] || { echo "round $i: fails without a file error, see target/converge.log"; exit 1; }
  echo "round $i: $(echo "$new" | wc -l) more files left out"
  (cat "$EX"; echo "$new") | sort -u > "$EX.new"; mv "$EX.new" "$EX"
done
cp "$EX" build/excluded-sources.txt
echo "left out: $(wc -l < build/excluded-sources.txt) files"
