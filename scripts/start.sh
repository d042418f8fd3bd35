#!/usr/bin/env bash
# Builds the bundle and the stubs bundle, makes the repository database ready, assembles the
# runtime bundles from Maven Central into target/runtime and launches Equinox with the gogo shell
# on standard input (lb, ss, scr:list; stop 0 ends it).
# Settings: REPOSITORY_URL, REPOSITORY_USER, REPOSITORY_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
mvn -B -q -f stubs/pom.xml package
scripts/postgres.sh

runtime="$PWD/target/runtime"
mkdir -p "$runtime/configuration"
# start level, Maven coordinates: every bundle is started
bundles="
1 org.ops4j.pax.logging:pax-logging-api:2.2.7
1 org.ops4j.pax.logging:pax-logging-log4j2:2.2.7
2 org.apache.felix:org.apache.felix.configadmin:1.9.26
2 org.ow2.asm:asm:9.6
2 org.ow2.asm:asm-tree:9.6
2 org.ow2.asm:asm-analysis:9.6
2 org.ow2.asm:asm-commons:9.6
2 org.apache.aries:org.apache.aries.util:1.1.3
2 org.apache.aries.proxy:org.apache.aries.proxy:1.1.14
2 org.apache.aries.blueprint:org.apache.aries.blueprint.api:1.0.1
2 org.apache.aries.blueprint:org.apache.aries.blueprint.core:1.10.3
2 org.osgi:org.osgi.service.metatype:1.4.1
2 org.apache.felix:org.apache.felix.scr:1.8.2
2 org.apache.felix:org.apache.felix.gogo.runtime:1.1.6
2 org.apache.felix:org.apache.felix.gogo.command:1.1.2
2 org.apache.felix:org.apache.felix.gogo.shell:1.1.4
2 org.eclipse.platform:org.eclipse.equinox.console:1.4.500
3 com.google.guava:failureaccess:1.0.1
3 com.google.guava:guava:32.1.3-jre
3 commons-codec:commons-codec:1.16.0
3 com.zaxxer:HikariCP:5.1.0
3 org.postgresql:postgresql:42.7.3
"
# Copies the jar of Maven coordinates into the runtime folder once; prints its path.
fetch() {
	IFS=: read -r _ artifact version <<<"$1"
	local jar="$runtime/$artifact-$version.jar"
	[ -f "$jar" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
		-Dartifact="$1" -DoutputDirectory="$runtime" >&2
	echo "$jar"
}
entries=()
while read -r level coordinates; do
	[ -n "$level" ] || continue
	entries+=("reference\\:file\\:$(fetch "$coordinates")@$level\\:start")
done <<<"$bundles"
for jar in "$PWD"/target/com.drarara.platform.management-*.jar "$PWD"/stubs/target/com.drarara.platform.stubs-*.jar; do
	entries+=("reference\\:file\\:$jar@4\\:start")
done
framework=$(fetch org.eclipse.platform:org.eclipse.osgi:3.18.600)

{
	echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.startLevel=6"
	echo "org.osgi.framework.startlevel.beginning=6"
	echo "eclipse.ignoreApp=true"
	echo "osgi.noShutdown=true"
	echo "felix.cm.pm=repository"
	echo "org.ops4j.pax.logging.DefaultServiceLog.level=INFO"
	echo "repository.url=${REPOSITORY_URL:-jdbc:postgresql://localhost:5432/drarara}"
	echo "repository.user=${REPOSITORY_USER:-drarara}"
	echo "repository.password=${REPOSITORY_PASSWORD:-drarara}"
} >"$runtime/configuration/config.ini"
exec java -Dgosh.args=--noshutdown -jar "$framework" -configuration "$runtime/configuration" -clean
