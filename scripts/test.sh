#!/usr/bin/env bash
# Builds the bundle and runs all the tests, with the repository database they need: the check of
# the start (src/test/sh/start.sh), then the unit tests (mvn verify).
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/postgres.sh
src/test/sh/start.sh
mvn -B verify
