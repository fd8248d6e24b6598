#!/usr/bin/env bash
# Starts the app: brings up the Parse Server, then launches MainActivity (with the real AppDelegate)
# through Robolectric and prints what the first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.toFile=false 2>&1 | grep "^| "
