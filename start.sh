#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric and plays its web side.
# Usage: ./start.sh [--option=value ...] Service.action '[json args]' ... (see README.md)
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
    ru.zaldatia.dbo.Start "$@"
