#!/usr/bin/env bash
# Builds both bundles and runs the tests inside a running Eclipse workbench (under Xvfb when no
# DISPLAY is set). Tycho 4 needs Maven 3.9: it is fetched from Maven Central with the machine's
# Maven once, into ~/.m2/apache-maven-3.9.16. Extra arguments go to Maven (e.g. -DskipTests).
set -euo pipefail
cd "$(dirname "$0")"
version=3.9.16
maven=$HOME/.m2/apache-maven-$version
if [ ! -x "$maven/bin/mvn" ]; then
  # run outside the project, whose Tycho extension the machine's Maven cannot load
  (cd "$(mktemp -d)" && mvn -q -B dependency:copy -Dartifact=org.apache.maven:apache-maven:$version:tar.gz:bin -DoutputDirectory="$HOME/.m2")
  tar xzf "$HOME/.m2/apache-maven-$version-bin.tar.gz" -C "$HOME/.m2"
fi
case "$(uname -m)" in
  aarch64|arm64) arch=aarch64 ;;
  *) arch=x86_64 ;;
esac
run=()
if [ -z "${DISPLAY:-}" ]; then
  run=(xvfb-run -a -s "-screen 0 1280x1024x24")
fi
exec "${run[@]}" "$maven/bin/mvn" -B -f releng/pom.xml -Dosgi.platform=gtk.linux.$arch clean verify "$@"
