#!/usr/bin/env bash
# Makes the example's EMMA coverage data with EMMA itself: instruments the example project's
# classes, runs them as each EMMA build of the example server would, and leaves coverage.em and
# coverage.ec among that build's artifacts. Usage: make-emma-data.sh <emma.jar>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
emma=$(cd "$(dirname "${1:?usage: make-emma-data.sh <emma.jar>}")" && pwd)/$(basename "$1")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
javac -g --release 8 -d "$work/classes" $(find "$here/project/src" -name '*.java')
java -cp "$emma" emma instr -m overwrite -ip "$work/classes" -out "$work/coverage.em"
run() { # <build folder> <program arguments...>
  local build=$1; shift
  rm -f "$work/coverage.ec"
  printf 'coverage.out.file=%s\nrt.control=false\n' "$work/coverage.ec" > "$work/emma.properties"
  java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -cp "$work/classes:$emma:$work" demo.Main "$@"
  mkdir -p "$build/.teamcity/coverage_emma"
  cp "$work/coverage.em" "$work/coverage.ec" "$build/.teamcity/coverage_emma/"
}
run "$here/server/emma/101"
run "$here/server/emma/102" Ann bye
