#!/usr/bin/env bash
# Starts the plug-in as its users run it: an Eclipse 4.34 IDE with JDT, laid out from the Maven
# Central bundles that the build resolved for the tests' workbench, with jetbrains.teamcity.coverage
# and the stand-in jetbrains.teamcity in it, in the Java perspective. It runs on the desktop's
# DISPLAY, or under Xvfb when none is set. The stand-in core is pointed at target/ide/server, a copy
# of the example server folder (stubs/example/server), so that builds can be added to it; the
# example project is copied into the workspace, its files dated before the example's builds.
# Usage: run.sh [workspace folder]   (default: target/ide/workspace)
set -euo pipefail
workspace=$(realpath -m "${1:-$(dirname "$0")/target/ide/workspace}")
cd "$(dirname "$0")"
ini=target/work/configuration/config.ini
if [ ! -f "$ini" ] || [ ! -f target/jetbrains.teamcity.coverage-1.0.0-SNAPSHOT.jar ]; then
  bash build.sh
fi
ide=$PWD/target/ide
server=$ide/server
mkdir -p "$ide/configuration" "$workspace"
[ -d "$server" ] || cp -r stubs/example/server "$server"
if [ ! -d "$workspace/coverage-example" ]; then
  cp -r stubs/example/project "$workspace/coverage-example"
  find "$workspace/coverage-example" -exec touch -d '2026-11-30 00:00 UTC' {} +
fi
# every bundle of the tests' workbench but the test harness's own
bundles=$(sed -n 's/^osgi.bundles=//p' "$ini" | tr ',' '\n' | grep -vE 'surefire|-test-|junit|hamcrest|equinox\.launcher' | paste -sd, -)
launcher=$(sed -n 's/^osgi.bundles=//p' "$ini" | tr ',' '\n' | grep 'equinox\.launcher' | sed 's/^reference\\:file\\://; s/@.*//')
{
  echo "osgi.bundles=$bundles"
  grep '^osgi.framework=' "$ini"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$ide/configuration/config.ini"
run=()
if [ -z "${DISPLAY:-}" ]; then
  run=(xvfb-run -a -s "-screen 0 1280x1024x24")
fi
exec "${run[@]}" java -Djetbrains.teamcity.server.dir="$server" -jar "$launcher" -configuration "$ide/configuration" \
  -data "$workspace" -clean -consoleLog -nosplash -perspective org.eclipse.jdt.ui.JavaPerspective
