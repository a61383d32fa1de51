#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes where javac and surefire see them, and runs
# Debian's aapt over the app's res and the AARs' res to make R.java files and the resource apk Robolectric reads.
set -euo pipefail

rm -rf "$WORK_DIR"
mkdir -p "$WORK_DIR/main" "$WORK_DIR/test" "$WORK_DIR/gen" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$GEN_DIR"

res_args=(-S "$RES_DIR")
extra=("$EXTRA_PACKAGES")

unpack() { # list-file kind classes-dir
  local list=$1 kind=$2 classes=$3 n=0 aar dir pkg
  [ -s "$list" ] || return 0
  mapfile -t aars < <(tr ':' '\n' < "$list" | sed '/^$/d')
  for aar in "${aars[@]}"; do
    n=$((n + 1))
    dir="$WORK_DIR/$kind/$(printf '%03d' $n)-$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -n "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -n "$jar" -d "$classes"; done
    [ "$kind" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && ! [[ "$pkg" =~ $RES_SKIP_PACKAGES ]]; then
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then extra+=("$pkg"); fi
  done
}
unpack "$MAIN_LIST" main "$CLASSES_DIR"
unpack "$TEST_LIST" test "$TEST_CLASSES_DIR"

extra_list=$(printf '%s\n' "${extra[@]}" | awk '!seen[$0]++' | paste -sd:)
asset_args=()
[ -d "$ASSETS_DIR" ] && asset_args=(-A "$ASSETS_DIR")

"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra_list" -J "$WORK_DIR/gen" -F "$RES_APK"

# Copy only the R files that changed, so a warm build doesn't recompile them all.
(cd "$WORK_DIR/gen" && find . -name 'R.java') | while read -r f; do
  mkdir -p "$GEN_DIR/$(dirname "$f")"
  cmp -s "$WORK_DIR/gen/$f" "$GEN_DIR/$f" || cp "$WORK_DIR/gen/$f" "$GEN_DIR/$f"
done
