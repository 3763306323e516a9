#!/bin/bash
# Rebuilds packs/<id>.zip from the folder packs/<id>/, encrypted (zip's standard encryption, which zip4j reads) with the
# password FilterStorage.getZipPassword gives the pack: md5("pack" + id + "cml7"). Entries sit at the archive's root,
# as FilterStorage unpacks them straight into the Filters folder.
set -e
cd "$(dirname "$0")/packs"
for dir in */; do
  id=${dir%/}
  password=$(printf 'pack%scml7' "$id" | md5sum | cut -d' ' -f1)
  rm -f "$id.zip"
  (cd "$id" && zip -q -X -j -P "$password" "../$id.zip" *)
done
