#!/usr/bin/env bash
# Builds the bundle and runs all the tests, with the repository database they need.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/postgres.sh
mvn -B verify
