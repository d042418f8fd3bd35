#!/usr/bin/env bash
# Checks the README's start: every bundle active, the blueprint container created, a plugin stored
# before the start installed and started, the CXF configuration written as a repository row, and
# a configuration read back from the repository by Config Admin after a restart.
set -euo pipefail
cd "$(dirname "$0")/../../.."
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
db() { PGPASSWORD=drarara psql -q -tA -h localhost -U drarara -d drarara "$@"; }

scripts/postgres.sh
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: demo.plugin\nBundle-Version: 1.0.0\n' >"$work/manifest"
jar --create --file "$work/plugin.jar" --manifest "$work/manifest"
db -c "TRUNCATE preferences, plugins"
echo "INSERT INTO plugins VALUES ('demo.plugin', '1.0.0', decode(:'jar', 'base64'))" | db -v jar="$(base64 -w0 "$work/plugin.jar")"

# Runs the start, sends the gogo commands once the bundle's blueprint container is created, then stop 0.
run() {
	rm -f "$work/in" && mkfifo "$work/in"
	scripts/start.sh <"$work/in" >"$work/log" 2>&1 &
	exec 3>"$work/in"
	for _ in $(seq 900); do
		grep -q "com.drarara.platform.management/.* has been started" "$work/log" && break
		kill -0 $! 2>/dev/null || break
		sleep 1
	done
	printf '%s\n' "$@" >&3
	sleep 3
	echo "stop 0" >&3
	exec 3>&-
	wait || true
}
fail() { cat "$work/log"; echo "start check failed: $1"; exit 1; }

props='props = new java.util.Hashtable'
run lb scr:list "$props" '$props put demo.key demo.value' '(cm:getConfiguration demo.pid "?") update $props'
grep -q "com.drarara.platform.management/.* has been started" "$work/log" || fail "no blueprint container"
[ "$(grep -cE '^ +[0-9]+\|' "$work/log")" -ge 26 ] || fail "lb lists too few bundles"
! grep -E '^ +[0-9]+\|' "$work/log" | grep -v '|Active ' || fail "a bundle is not active"
grep -qE '\|Active +\|.*demo.plugin' "$work/log" || fail "the stored plugin is not started"
! grep -qi "CommandNotFound\|Exception" "$work/log" || fail "an exception"
[ "$(db -c "SELECT COUNT(*) FROM preferences WHERE pref_key = 'org.apache.cxf.osgi.pid'")" = 1 ] || fail "no CXF row"

run '(cm:getConfiguration demo.pid "?") properties'
grep -q "demo.key = demo.value" "$work/log" || fail "Config Admin did not read the configuration back"
echo "start check: OK"
