#!/usr/bin/env bash
# Builds the app, brings up the Parse Server the tests use, and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -B test
